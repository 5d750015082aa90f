/*
 * Remove action that moves the phone from the selected-actions state into the pending-removal
 * state, clearing the selection first.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class PhoneActionsRemoveClick(
    private val phone: MyPhoneNumberUiModel,
    private val selectedActionsPhone: MutableState<MyPhoneNumberUiModel?>,
    private val pendingRemoval: MutableState<MyPhoneNumberUiModel?>,
) : () -> Unit {
    override fun invoke() {
        selectedActionsPhone.value = null
        pendingRemoval.value = phone
    }
}
