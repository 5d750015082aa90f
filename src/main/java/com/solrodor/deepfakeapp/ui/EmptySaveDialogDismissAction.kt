/*
 * Closes the empty-save dialog by clearing its shared flag and changes nothing else.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class EmptySaveDialogDismissAction(
    private val showEmptySaveDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEmptySaveDialog.value = false
    }
}
