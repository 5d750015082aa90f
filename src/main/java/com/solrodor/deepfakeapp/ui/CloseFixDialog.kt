/*
 * Callback object that hides the fix dialog by setting its shared visibility state to false.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class CloseFixDialog(
    private val showFixDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFixDialog(showFixDialogState, false)
    }
}
