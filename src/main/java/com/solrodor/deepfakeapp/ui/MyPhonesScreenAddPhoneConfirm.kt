/*
 * Starts phone verification when the add-phone dialog is confirmed. It resets the verification
 * timing, timeout, result and message states, and stores the flow's current request id as a
 * baseline. It then hides the add-phone dialog, shows the verification dialog and clears any
 * pending binding error and message. Finally it resumes an existing request if one is set, or else
 * adds the typed number.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class MyPhonesScreenAddPhoneConfirm(
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val onDismissPhoneBindingError: () -> Unit,
    private val onDismissPhoneBindingMessage: () -> Unit,
    private val onStartPhoneBindingAction: (String) -> Unit,
    private val onStartPhoneBindingAdd: (String) -> Unit,
    private val addPhoneDraft: MutableState<TextFieldValue>,
    private val verificationBaselineRequestId: MutableState<String?>,
    private val phoneVerificationStartedAtMs: MutableState<Long?>,
    private val phoneVerificationTimedOut: MutableState<Boolean>,
    private val cancelledTimedOutRequestId: MutableState<String?>,
    private val phoneVerificationFlowObserved: MutableState<Boolean>,
    private val phoneVerificationResult: MutableState<Boolean?>,
    private val phoneVerificationResultMessage: MutableState<String?>,
    private val phoneVerificationDialogVisible: MutableState<Boolean>,
    private val addPhoneDialogVisible: MutableState<Boolean>,
    private val addPhoneExistingRequestId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // This is used only in the else branch below, when no existing request id is set, and
        // surrounding spaces are dropped: " 12 " is sent as "12".
        val rawPhone = addPhoneDraft.value.text.trim()
        verificationBaselineRequestId.value = phoneBindingFlow.requestId
        phoneVerificationStartedAtMs.value = System.currentTimeMillis()
        phoneVerificationTimedOut.value = false
        cancelledTimedOutRequestId.value = null
        phoneVerificationFlowObserved.value = false
        phoneVerificationResult.value = null
        phoneVerificationResultMessage.value = null
        phoneVerificationDialogVisible.value = true
        addPhoneDialogVisible.value = false
        // The earlier binding error and message are cleared before either start callback runs.
        onDismissPhoneBindingError()
        onDismissPhoneBindingMessage()
        // A null id and an all-blank id both become empty ("  " trims to ""), so both fall through
        // to adding the typed number.
        val existingRequestId = addPhoneExistingRequestId.value?.trim().orEmpty()
        if (existingRequestId.isNotBlank()) {
            onStartPhoneBindingAction(existingRequestId)
        } else {
            onStartPhoneBindingAdd(rawPhone)
        }
    }
}
