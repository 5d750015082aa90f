package com.solrodor.deepfakeapp.deviceaddition

private class CompletionCallback(
    private val isReenrollmentWorkflow: Boolean,
    private val onActivateCompletedDevice: () -> Boolean,
    private val onCompleted: () -> Unit,
    private val onLoginRequired: () -> Unit,
    private val onBackToLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isReenrollmentWorkflow) {
            // Re-enrollment only completes when activation succeeded; otherwise a new login is needed.
            if (onActivateCompletedDevice()) {
                onCompleted()
            } else {
                onLoginRequired()
            }
        } else {
            // Outside re-enrollment the activation result is ignored and the flow always returns
            // to login.
            onActivateCompletedDevice()
            onBackToLogin()
        }
    }
}
