/*
 * Packages every value and callback needed to start call-detected verification for one focused
 * phone-binding request into a no-argument function object, so it can be passed anywhere a () ->
 * Unit click handler is expected. Invoking it forwards all captured values unchanged to
 * beginFocusedCallDetectedVerification. The MutableState fields are shared Compose state holders,
 * so any writes that function makes are seen by composables reading the same holders.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

/**
 * The request id is forwarded exactly as captured. There is no null or blank check here, unlike
 * StartPhoneBindingAction.
 */
private class BeginFocusedCallDetectedVerificationAction(
    private val cleanFocusedPhoneBindingRequestId: String,
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val onDismissPhoneBindingError: () -> Unit,
    private val onDismissPhoneBindingMessage: () -> Unit,
    private val onStartPhoneBindingAction: (String) -> Unit,
    private val verificationBaselineRequestId: MutableState<String>,
    private val phoneVerificationStartedAtMs: MutableState<Long>,
    private val phoneVerificationTimedOut: MutableState<Boolean>,
    private val cancelledTimedOutRequestId: MutableState<String>,
    private val phoneVerificationFlowObserved: MutableState<Boolean>,
    private val phoneVerificationResult: MutableState<Boolean?>,
    private val phoneVerificationResultMessage: MutableState<String>,
    private val phoneVerificationDialogVisible: MutableState<Boolean>,
    private val detectedFinalAuthErrorMessage: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Named arguments keep each holder matched to the right parameter. This matters because
        // several holders share a type, such as the MutableState<String> ids and messages, and
        // swapping two of them would still compile.
        beginFocusedCallDetectedVerification(
            focusedRequestId = cleanFocusedPhoneBindingRequestId,
            phoneBindingFlow = phoneBindingFlow,
            onDismissPhoneBindingError = onDismissPhoneBindingError,
            onDismissPhoneBindingMessage = onDismissPhoneBindingMessage,
            onStartPhoneBindingAction = onStartPhoneBindingAction,
            verificationBaselineRequestId = verificationBaselineRequestId,
            phoneVerificationStartedAtMs = phoneVerificationStartedAtMs,
            phoneVerificationTimedOut = phoneVerificationTimedOut,
            cancelledTimedOutRequestId = cancelledTimedOutRequestId,
            phoneVerificationFlowObserved = phoneVerificationFlowObserved,
            phoneVerificationResult = phoneVerificationResult,
            phoneVerificationResultMessage = phoneVerificationResultMessage,
            phoneVerificationDialogVisible = phoneVerificationDialogVisible,
            detectedFinalAuthErrorMessage = detectedFinalAuthErrorMessage,
        )
    }
}
