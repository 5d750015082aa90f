/*
 * Callback that switches from the landline info dialog to the fix dialog. It hides the first
 * before showing the second, so the two are never open together.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class ShowFixDialogAction(
    private val showLandlineInfoDialog: MutableState<Boolean>,
    private val showFixDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowLandlineInfoDialog(showLandlineInfoDialog, false)
        setShowFixDialog(showFixDialog, true)
    }
}
