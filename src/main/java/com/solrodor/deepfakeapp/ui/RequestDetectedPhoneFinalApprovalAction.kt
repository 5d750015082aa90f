/*
 * Bundles the focused request id, context, error and credential-request state, the
 * final-confirmation callback and a device-credential launcher into a () -> Unit. Invoking it
 * forwards all of them to requestDetectedPhoneFinalApproval.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState

/**
 * The shared MutableState holders let the launcher's result handling and the UI read and write the
 * same error message and credential request id.
 */
private class RequestDetectedPhoneFinalApprovalAction(
    private val cleanFocusedPhoneBindingRequestId: String,
    private val context: Context,
    private val detectedFinalAuthErrorMessage: MutableState<String>,
    private val detectedFinalCredentialRequestId: MutableState<String>,
    private val onConfirmFinalPhoneBinding: (String?) -> Unit,
    private val detectedDeviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    /**
     * No check is made on the request id before forwarding; whatever string was captured is passed
     * on.
     */
    override fun invoke() {
        requestDetectedPhoneFinalApproval(
            focusedRequestId = cleanFocusedPhoneBindingRequestId,
            context = context,
            detectedFinalAuthErrorMessage = detectedFinalAuthErrorMessage,
            detectedFinalCredentialRequestId = detectedFinalCredentialRequestId,
            onConfirmFinalPhoneBinding = onConfirmFinalPhoneBinding,
            detectedDeviceCredentialLauncher = detectedDeviceCredentialLauncher,
        )
    }
}
