/*
 * Hides the message dialog by setting its shared flag to false.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class MessageDialogDismissAction(
    private val showMessageDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showMessageDialog.value = false
    }
}
