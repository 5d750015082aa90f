/*
 * Runs when the result dialog is closed. It first clears the dialog's shared state, then either
 * continues the phone-binding flow after success or dismisses the error after failure. On success
 * it reads the flow's status and request id to choose between three paths: do nothing further,
 * route final approval through requestDetectedPhoneFinalApproval with the device credential
 * launcher, or call onConfirmFinalPhoneBinding directly.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState
import java.util.Locale

@Suppress("KotlinSyntheticAccessor")
internal class PhoneVerificationResultCloseAction(
    private val verificationSucceeded: Boolean?,
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val currentFlowIsCallDetectedAdd: Boolean,
    private val onConfirmFinalPhoneBinding: (requestId: String?) -> Unit,
    private val onDismissPhoneBindingError: () -> Unit,
    private val onResetPhoneBindingFlow: () -> Unit,
    private val phoneVerificationDialogVisible: MutableState<Boolean>,
    private val phoneVerificationStartedAtMs: MutableState<Long?>,
    private val phoneVerificationResult: MutableState<Boolean?>,
    private val phoneVerificationResultMessage: MutableState<String?>,
    private val phoneVerificationFlowObserved: MutableState<Boolean>,
    private val phoneVerificationTimedOut: MutableState<Boolean>,
    private val context: Context,
    private val detectedFinalAuthErrorMessage: MutableState<String?>,
    private val detectedFinalCredentialRequestId: MutableState<String?>,
    private val detectedDeviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : Function0<Unit> {
    override fun invoke() {
        // Dialog state is reset before any callback runs, so the dialog hides and the next
        // verification starts from empty values whichever branch follows.
        phoneVerificationDialogVisible.value = false
        phoneVerificationStartedAtMs.value = null
        phoneVerificationResult.value = null
        phoneVerificationResultMessage.value = null
        phoneVerificationFlowObserved.value = false
        if (verificationSucceeded == true) {
            // The timeout flag is cleared only on success; after a failure it keeps its current
            // value.
            phoneVerificationTimedOut.value = false
            // Trimming and upper-casing with Locale.US makes " completed" match COMPLETED; a null
            // status becomes empty and matches none of the checks below.
            val normalizedStatus = phoneBindingFlow.status?.trim()?.uppercase(Locale.US).orEmpty()
            val requestId = phoneBindingFlow.requestId?.trim().orEmpty()
            val alreadyContinued =
                normalizedStatus == "TRANSFER_REQUIRED" ||
                    normalizedStatus == "ACTION_REQUIRED" ||
                    normalizedStatus == "COMPLETED"
            // These statuses mean the flow is already past confirmation, so confirming again is
            // skipped.
            if (alreadyContinued) return
            // Example: a call-detected add flow with status FINAL_DEVICE_CONFIRMATION_PENDING and
            // request id "r1" goes to device approval. Any other combination confirms directly.
            if (currentFlowIsCallDetectedAdd && normalizedStatus == "FINAL_DEVICE_CONFIRMATION_PENDING" && requestId.isNotBlank()) {
                requestDetectedPhoneFinalApproval(
                    context = context,
                    finalAuthErrorMessage = detectedFinalAuthErrorMessage,
                    finalCredentialRequestId = detectedFinalCredentialRequestId,
                    onConfirmFinalPhoneBinding = onConfirmFinalPhoneBinding,
                    deviceCredentialLauncher = detectedDeviceCredentialLauncher,
                    requestId = requestId,
                )
            } else {
                // Passes the raw request id, untrimmed and possibly null, unlike the trimmed id
                // used in the approval branch.
                onConfirmFinalPhoneBinding(phoneBindingFlow.requestId)
            }
        } else {
            onDismissPhoneBindingError()
            val requestId = phoneBindingFlow.requestId
            // With no usable request id, the flow is also reset. With a non-blank id, only the
            // error is dismissed.
            if (requestId.isNullOrBlank()) {
                onResetPhoneBindingFlow()
            }
        }
    }
}
