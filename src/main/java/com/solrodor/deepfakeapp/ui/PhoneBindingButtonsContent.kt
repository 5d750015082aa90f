/*
 * Renders a centered yes/no row that answers a retry prompt for a detected phone number. Yes
 * clears the pending retry, dismisses the current error and message, resets all verification
 * tracking for this request, opens the verification dialog and then asks for a new binding
 * attempt. No only clears the pending retry. The caller owns every MutableState passed in, so
 * these writes are visible to the rest of the screen. Both buttons are disabled while the binding
 * flow is busy.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
internal fun PhoneBindingButtonsContent(
    phoneBindingFlow: PhoneBindingFlowUiState,
    onDismissPhoneBindingError: () -> Unit,
    onDismissPhoneBindingMessage: () -> Unit,
    onRetryCallDetectedPhoneBinding: (String) -> Unit,
    request: PhoneBindingPendingUiModel,
    pendingDetectedRetry: MutableState<PhoneBindingPendingUiModel?>,
    verificationBaselineRequestId: MutableState<String?>,
    phoneVerificationStartedAtMs: MutableState<Long?>,
    phoneVerificationTimedOut: MutableState<Boolean>,
    cancelledTimedOutRequestId: MutableState<String?>,
    phoneVerificationFlowObserved: MutableState<Boolean>,
    phoneVerificationResult: MutableState<Boolean?>,
    phoneVerificationResultMessage: MutableState<String?>,
    phoneVerificationDialogVisible: MutableState<Boolean>,
    detectedFinalAuthErrorMessage: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The lambda is rebuilt only when one of these keys changes. The MutableState holders are
        // read through .value at click time, so a click always sees their current contents.
        val onRetry = remember(
            phoneBindingFlow,
            onDismissPhoneBindingError,
            onDismissPhoneBindingMessage,
            onRetryCallDetectedPhoneBinding,
            request,
        ) {
            {
                // Resets the verification tracking state and retries binding the detected number.
                pendingDetectedRetry.value = null
                onDismissPhoneBindingError()
                onDismissPhoneBindingMessage()
                // Records which request this attempt belongs to and when it began. The lines after
                // it clear the timeout, observation and result fields left over from any earlier
                // attempt.
                verificationBaselineRequestId.value = request.requestId
                phoneVerificationStartedAtMs.value = System.currentTimeMillis()
                phoneVerificationTimedOut.value = false
                cancelledTimedOutRequestId.value = null
                phoneVerificationFlowObserved.value = false
                phoneVerificationResult.value = null
                phoneVerificationResultMessage.value = ""
                phoneVerificationDialogVisible.value = true
                detectedFinalAuthErrorMessage.value = null
                // The retry call comes last, so all tracking state is already reset when the new
                // attempt starts.
                onRetryCallDetectedPhoneBinding(request.phoneNumber)
            }
        }
        OutlinedButton(
            onClick = onRetry,
            enabled = !phoneBindingFlow.isBusy,
        ) {
            Text("כן")
        }
        Spacer(Modifier.width(12.dp))
        val onCancel = remember {
            { pendingDetectedRetry.value = null }
        }
        OutlinedButton(
            onClick = onCancel,
            enabled = !phoneBindingFlow.isBusy,
        ) {
            Text("לא")
        }
    }
}
