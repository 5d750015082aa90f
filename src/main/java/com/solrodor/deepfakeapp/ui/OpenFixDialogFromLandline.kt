/*
 * Callback that swaps the landline info dialog for the fix dialog, hiding the first before showing
 * the second in one call.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class OpenFixDialogFromLandline(
    private val showLandlineInfoDialogState: MutableState<Boolean>,
    private val showFixDialogState: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setShowLandlineInfoDialog(showLandlineInfoDialogState, false)
        setShowFixDialog(showFixDialogState, true)
    }
}
