/*
 * Confirm handler that clears the pending removal, then calls the removal callback with the
 * phone's id and number.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PhoneRemoveConfirmClick(
    private val onRemovePhoneBinding: (String, String) -> Unit,
    private val phone: MyPhoneNumberUiModel,
    private val pendingRemoval: MutableState<MyPhoneNumberUiModel?>,
) : () -> Unit {
    override fun invoke() {
        pendingRemoval.value = null
        onRemovePhoneBinding(phone.id, phone.phoneNumber)
    }
}
