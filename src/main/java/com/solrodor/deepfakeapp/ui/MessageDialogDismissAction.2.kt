package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Hides the message dialog and changes no other state.
 */
internal class MessageDialogDismissAction(
    private val showMessageDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowMessageDialog(showMessageDialog, false)
    }
}
