/*
 * Starts local device unlock for the binding flow's current request. On invoke it trims the
 * request id and, only if something remains, forwards it to requestLocalDeviceUnlock along with
 * the context, the error and password-dialog state holders and the device-credential launcher.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class RequestLocalDeviceUnlockAction(
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val context: Context,
    private val localUnlockErrorMessage: MutableState<String?>,
    private val sourceUnavailableRequestId: MutableState<String?>,
    private val sourceUnavailablePassword: MutableState<TextFieldValue>,
    private val sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
    private val deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
) : () -> Unit {
    override fun invoke() {
        // A null id becomes an empty string. For example, null, "" and "  " all skip the call,
        // while " r1 " is passed on as "r1".
        val requestId = phoneBindingFlow.requestId?.trim().orEmpty()
        if (requestId.isNotBlank()) {
            requestLocalDeviceUnlock(
                context = context,
                localUnlockErrorMessage = localUnlockErrorMessage,
                sourceUnavailableRequestId = sourceUnavailableRequestId,
                sourceUnavailablePassword = sourceUnavailablePassword,
                sourceUnavailablePasswordDialogVisible = sourceUnavailablePasswordDialogVisible,
                deviceCredentialLauncher = deviceCredentialLauncher,
                requestId = requestId,
            )
        }
    }
}
