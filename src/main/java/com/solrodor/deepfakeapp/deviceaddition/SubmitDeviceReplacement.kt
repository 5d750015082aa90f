/*
 * Sends the current device description and then the replacement-reason details to the submit
 * callback; both are read from state when the action runs, not when it is built.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class SubmitDeviceReplacement(
    private val onSubmitDeviceReplacement: (String, String) -> Unit,
    private val deviceDescription: MutableState<String>,
    private val replacementReasonDetails: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSubmitDeviceReplacement(deviceDescription.value, replacementReasonDetails.value)
    }
}
