package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

private class CancelConfirmCallback(
    private val onCancelRequest: () -> Unit,
    private val cancelConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hide the dialog before cancelling, so it is already closed when the cancel handler runs.
        cancelConfirmationVisible.value = false
        onCancelRequest()
    }
}
