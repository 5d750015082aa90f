/*
 * Click action that passes the binding flow's request id, which may be null, straight to
 * onConfirmFinalPhoneBinding. It applies no trimming or blank check.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class ConfirmFinalPhoneBindingAction(
    private val onConfirmFinalPhoneBinding: (String?) -> Unit,
    private val phoneBindingFlow: PhoneBindingFlowUiState,
) : () -> Unit {
    override fun invoke() {
        onConfirmFinalPhoneBinding(phoneBindingFlow.requestId)
    }
}
