/*
 * Function object that, when invoked, clears any shown binding error and message. It then starts
 * the binding action with the captured request's id.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class PendingRequestStartAction(
    private val onDismissPhoneBindingError: () -> Unit,
    private val onDismissPhoneBindingMessage: () -> Unit,
    private val onStartPhoneBindingAction: (String) -> Unit,
    private val request: PhoneBindingPendingUiModel
) : () -> Unit {
    override fun invoke() {
        onDismissPhoneBindingError()
        onDismissPhoneBindingMessage()
        onStartPhoneBindingAction(request.requestId)
    }
}
