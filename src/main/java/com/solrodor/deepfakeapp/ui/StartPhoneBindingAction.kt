/*
 * Starts the binding action only when the flow's request id is non-null and not blank after
 * trimming. For example, " r1 " is passed as "r1", while null or "  " does nothing.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class StartPhoneBindingAction(
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val onStartPhoneBindingAction: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        phoneBindingFlow.requestId?.trim()?.takeIf { it.isNotBlank() }?.let(onStartPhoneBindingAction)
    }
}
