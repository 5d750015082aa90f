/*
 * Confirm action for a phone's actions dialog that clears the selected phone first, then passes
 * its pending action request id, which may be null, onward.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PhoneActionsConfirmClick(
    private val onConfirmFinalPhoneBinding: (String?) -> Unit,
    private val phone: MyPhoneNumberUiModel,
    private val selectedActionsPhone: MutableState<MyPhoneNumberUiModel?>,
) : () -> Unit {
    override fun invoke() {
        selectedActionsPhone.value = null
        onConfirmFinalPhoneBinding(phone.pendingActionRequestId)
    }
}
