/*
 * Biometric callback that guards the password dialog for a pending number transfer. It works on
 * the same state as DeviceCredentialResultHandler, which covers the device-credential path. On
 * success it resets the password field, shows the dialog and clears the error, leaving
 * sourceUnavailableRequestId set. Cancel errors clear that id and show a Hebrew "owner
 * verification cancelled" message. Any other error calls launchDeviceCredentialFallback.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.jvm.internal.Ref

class RequestLocalDeviceUnlockCallback(
    private val sourceUnavailablePassword: MutableState<TextFieldValue>,
    private val sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
    private val localUnlockErrorMessage: MutableState<String?>,
    private val deviceCredentialFallbackRequested: Ref.BooleanRef,
    private val sourceUnavailableRequestId: MutableState<String?>,
    private val context: Context,
    private val deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
) : BiometricPrompt.AuthenticationCallback() {
    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) {
        // An empty value with the cursor at zero ensures the dialog never opens with a previously
        // typed password.
        sourceUnavailablePassword.value = TextFieldValue("", TextRange.Zero)
        sourceUnavailablePasswordDialogVisible.value = true
        localUnlockErrorMessage.value = null
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence?) {
        // If the shared deviceCredentialFallbackRequested flag is already set, the error is
        // dropped so the fallback is not launched again.
        if (deviceCredentialFallbackRequested.element) return

        when (errorCode) {
            // Only user or system cancellation abandons the request. Every other code, such as a
            // biometric lockout, goes on to the device-credential fallback.
            BiometricPrompt.BIOMETRIC_ERROR_CANCELED,
            BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED -> {
                sourceUnavailableRequestId.value = null
                localUnlockErrorMessage.value = "אימות בעל המכשיר בוטל"
            }
            else -> launchDeviceCredentialFallback(
                context = context,
                deviceCredentialLauncher = deviceCredentialLauncher,
                sourceUnavailableRequestId = sourceUnavailableRequestId,
                localUnlockErrorMessage = localUnlockErrorMessage
            )
        }
    }
}
