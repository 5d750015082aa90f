/*
 * Lays out the add-phone dialog's Cancel and Confirm buttons side by side, centred with a 12dp gap
 * between them. Cancel runs a callback built only from addPhoneDialogVisible. Confirm runs a
 * callback that MyPhonesScreenAddPhoneConfirm builds from the binding flow, the start and dismiss
 * callbacks, and the caller-owned MutableState holders for verification progress, timeout, result
 * and dialog visibility. Confirm is enabled only while the draft shared with AddPhoneFieldColumn
 * holds non-blank text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

@Composable
internal fun PhoneVerificationButtonsRow(
    phoneBindingFlow: PhoneBindingFlowUiState,
    onDismissPhoneBindingError: () -> Unit,
    onDismissPhoneBindingMessage: () -> Unit,
    onStartPhoneBindingAction: (String) -> Unit,
    onStartPhoneBindingAdd: (String) -> Unit,
    addPhoneDialogVisible: MutableState<Boolean>,
    addPhoneDraft: MutableState<TextFieldValue>,
    verificationBaselineRequestId: MutableState<String?>,
    phoneVerificationStartedAtMs: MutableState<Long?>,
    phoneVerificationTimedOut: MutableState<Boolean>,
    cancelledTimedOutRequestId: MutableState<String?>,
    phoneVerificationFlowObserved: MutableState<Boolean>,
    phoneVerificationResult: MutableState<Boolean?>,
    phoneVerificationResultMessage: MutableState<String?>,
    phoneVerificationDialogVisible: MutableState<Boolean>,
    addPhoneExistingRequestId: MutableState<String?>
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // remember has no keys here, so the cancel callback is built once and keeps the
        // addPhoneDialogVisible holder passed on the first composition.
        val onClick = remember {
            MyPhonesScreenDismissAddPhone(addPhoneDialogVisible)
        }
        OutlinedButton(
            onClick = onClick,
            content = { MyPhonesDialogCancelButtonLabel() }
        )
        Spacer(
            modifier = Modifier.width(12.dp)
        )
        // The callback is rebuilt only when the flow state or one of the four callbacks changes.
        // The MutableState holders are not keys, so it keeps the holders it captured when it was
        // last rebuilt.
        val onConfirmClick = remember(
            phoneBindingFlow,
            onDismissPhoneBindingError,
            onDismissPhoneBindingMessage,
            onStartPhoneBindingAction,
            onStartPhoneBindingAdd
        ) {
            MyPhonesScreenAddPhoneConfirm(
                phoneBindingFlow,
                onDismissPhoneBindingError,
                onDismissPhoneBindingMessage,
                onStartPhoneBindingAction,
                onStartPhoneBindingAdd,
                addPhoneDraft,
                verificationBaselineRequestId,
                phoneVerificationStartedAtMs,
                phoneVerificationTimedOut,
                cancelledTimedOutRequestId,
                phoneVerificationFlowObserved,
                phoneVerificationResult,
                phoneVerificationResultMessage,
                phoneVerificationDialogVisible,
                addPhoneDialogVisible,
                addPhoneExistingRequestId
            )
        }
        // isBlank treats whitespace as empty, so a draft of "  " leaves Confirm disabled. This
        // value is recomputed on each recomposition as the draft changes.
        val confirmEnabled = !addPhoneDraftValue(addPhoneDraft).text.isBlank()
        OutlinedButton(
            onClick = onConfirmClick,
            enabled = confirmEnabled,
            content = { AddPhoneConfirmButtonLabel() }
        )
    }
}
