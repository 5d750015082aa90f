/*
 * Zero-argument callback that closes the fix dialog by setting its visibility state to false.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class HideFixDialogAction(
    private val showFixDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowFixDialog(showFixDialog, false)
    }
}
