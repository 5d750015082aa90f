/*
 * After verification has timed out, this cancels the current phone-binding request at most once
 * per request id.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal fun phoneCancelAfterTimeout(
    phoneBindingFlow: PhoneBindingFlowUiState,
    onCancelPhoneBinding: () -> Unit,
    phoneVerificationTimedOut: MutableState<Boolean>,
    verificationBaselineRequestId: MutableState<String?>,
    cancelledTimedOutRequestId: MutableState<String?>
) {
    if (!phoneVerificationTimedOut.value) return
    val currentRequestId = phoneBindingFlow.requestId?.trim().orEmpty()
    // Cancels only a non-blank id that differs from the baseline id and was not already cancelled.
    // Recording the id first blocks a second cancel of it.
    if (
        currentRequestId.isNotBlank() &&
        currentRequestId != verificationBaselineRequestId.value &&
        currentRequestId != cancelledTimedOutRequestId.value
    ) {
        cancelledTimedOutRequestId.value = currentRequestId
        onCancelPhoneBinding()
    }
}
