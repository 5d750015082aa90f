/*
 * Biometric callback for the final approval of a detected phone binding. On success it clears the
 * pending id and error, then confirms the binding with the captured cleanRequestId. Cancel errors
 * clear the id and show a Hebrew cancellation message. Any other error calls
 * launchDetectedDeviceCredentialFallback with the same id and state. The two MutableState fields
 * are the same kind of state that DetectedDeviceCredentialResultHandler reads and clears.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

class RequestDetectedPhoneFinalApprovalCallback(
    private val onConfirmFinalPhoneBinding: (String) -> Unit,
    private val cleanRequestId: String,
    private val detectedFinalCredentialRequestId: MutableState<String?>,
    private val detectedFinalAuthErrorMessage: MutableState<String?>,
    private val fallbackRequested: Ref.BooleanRef,
    private val context: Context,
    private val detectedDeviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        // Both values are cleared first, so neither a pending id nor an old error remains when
        // onConfirmFinalPhoneBinding runs.
        detectedFinalCredentialRequestId.value = null
        detectedFinalAuthErrorMessage.value = null
        onConfirmFinalPhoneBinding(cleanRequestId)
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // Once the shared fallbackRequested flag is set, later errors are ignored so they neither
        // start a second fallback launch nor overwrite state.
        if (fallbackRequested.element) return

        when (errorCode) {
            // Only these two cancel codes end the flow. A lockout or missing-hardware error, for
            // example, falls to the else branch and tries the device credential instead.
            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> {
                detectedFinalCredentialRequestId.value = null
                detectedFinalAuthErrorMessage.value = "האימות בוטל. המספר לא נוסף"
            }
            else -> launchDetectedDeviceCredentialFallback(
                context = context,
                detectedDeviceCredentialLauncher = detectedDeviceCredentialLauncher,
                detectedFinalCredentialRequestId = detectedFinalCredentialRequestId,
                detectedFinalAuthErrorMessage = detectedFinalAuthErrorMessage,
                cleanRequestId = cleanRequestId
            )
        }
    }
}
