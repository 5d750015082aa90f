/*
 * Shows the actions table for one phone, with its actions enabled only while no save is running.
 * Its remove and confirm clicks are objects that share the caller's selected-phone and
 * pending-removal state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

internal class PhoneActionsDialogContent(
    private val phone: MyPhoneNumberUiModel,
    private val isPhoneBindingManagementSaving: Boolean,
    private val onConfirmFinalPhoneBinding: (String?) -> Unit,
    private val selectedActionsPhone: MutableState<MyPhoneNumberUiModel?>,
    private val pendingRemoval: MutableState<MyPhoneNumberUiModel?>,
) {
    @Composable
    operator fun invoke() {
        PhoneActionsDialogTable(
            phone,
            !isPhoneBindingManagementSaving,
            remember(phone) {
                PhoneActionsRemoveClick(
                    phone = phone,
                    selectedActionsPhone = selectedActionsPhone,
                    pendingRemoval = pendingRemoval,
                )
            },
            remember(onConfirmFinalPhoneBinding, phone) {
                PhoneActionsConfirmClick(
                    onConfirmFinalPhoneBinding = onConfirmFinalPhoneBinding,
                    phone = phone,
                    selectedActionsPhone = selectedActionsPhone,
                )
            },
        )
    }
}
