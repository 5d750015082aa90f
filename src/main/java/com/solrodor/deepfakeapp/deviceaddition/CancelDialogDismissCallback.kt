package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

private class CancelDialogDismissCallback(
    private val cancelConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the confirmation; the cancel request itself is never issued here.
     */
    override fun invoke() {
        cancelConfirmationVisible.value = false
    }
}
