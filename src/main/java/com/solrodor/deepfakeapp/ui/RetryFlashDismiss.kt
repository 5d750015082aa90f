/*
 * Dismiss handler for the retry confirmation: it clears confirmRetryFlashCall only when the flow
 * is idle, and ignores dismissal while busy.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class RetryFlashDismiss(
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val confirmRetryFlashCall: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (!phoneBindingFlow.isBusy) {
            confirmRetryFlashCall.value = false
        }
    }
}
