/*
 * Resets the phone binding flow, then dismisses its message and then its error, by calling the
 * three captured callbacks in that order with no checks in between.
 */
package com.solrodor.deepfakeapp.ui

internal class ResetPhoneBindingFlowAction(
    private val onResetPhoneBindingFlow: () -> Unit,
    private val onDismissPhoneBindingMessage: () -> Unit,
    private val onDismissPhoneBindingError: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        onResetPhoneBindingFlow()
        onDismissPhoneBindingMessage()
        onDismissPhoneBindingError()
    }
}
