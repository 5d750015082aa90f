package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

// Dismisses the transfer approval dialog unless a save is in progress.
internal class DismissTransferApprovalDialog(
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingTransferApproval: MutableState<PhoneBindingPendingUiModel?>
) : () -> Unit {
    /**
     * Used as the dialog's dismiss action: while a save runs, outside taps and back presses leave
     * the dialog open, so the pending request stays set.
     */
    override fun invoke() {
        if (!isPhoneBindingManagementSaving) {
            pendingTransferApproval.value = null
        }
    }
}
