package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.runtime.MutableState

private class RejectionResetAction(
    private val rejectionReason: MutableState<String>,
    private val rejectionDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Always opens the dialog with an empty reason, dropping earlier text.
     */
    override fun invoke() {
        rejectionReason.value = ""
        rejectionDialogVisible.value = true
    }
}
