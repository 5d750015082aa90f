/*
 * Shows the single close button of the phone-verification dialog once a result exists, and hands
 * every piece of dialog and flow state to PhoneVerificationResultCloseAction, which runs when the
 * button is pressed. The row keeps no state of its own. It only forwards the MutableState holders,
 * callbacks and launcher it was built with, so the close action changes the same state the dialog
 * reads.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

/**
 * Every constructor value is passed unchanged, and in the same order, to the close action.
 */
@Suppress("KotlinSyntheticAccessor")
internal class PhoneVerificationResultButtonRow(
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
) {
    @Composable
    operator fun invoke() {
        // While the result is still null, nothing is drawn, so this row offers no way to close the
        // dialog until success or failure is known.
        if (verificationSucceeded != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.Top,
            ) {
                // A new close action is built on each recomposition, capturing the current
                // verificationSucceeded and phoneBindingFlow values at that moment.
                OutlinedButton(
                    onClick = PhoneVerificationResultCloseAction(verificationSucceeded, phoneBindingFlow, currentFlowIsCallDetectedAdd, onConfirmFinalPhoneBinding, onDismissPhoneBindingError, onResetPhoneBindingFlow, phoneVerificationDialogVisible, phoneVerificationStartedAtMs, phoneVerificationResult, phoneVerificationResultMessage, phoneVerificationFlowObserved, phoneVerificationTimedOut, context, detectedFinalAuthErrorMessage, detectedFinalCredentialRequestId, detectedDeviceCredentialLauncher),
                    content = { MyPhonesDialogCloseButtonLabel() }
                )
            }
        }
    }
}
