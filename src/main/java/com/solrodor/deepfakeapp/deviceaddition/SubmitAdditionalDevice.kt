/*
 * Sends the current description and then the phone number to the submit callback; both are read
 * from state at call time, so the latest edits are used.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class SubmitAdditionalDevice(
    private val onSubmitAdditionalDevice: (String, String) -> Unit,
    private val deviceDescription: MutableState<String>,
    private val phoneNumber: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        onSubmitAdditionalDevice(deviceDescription.value, phoneNumber.value)
    }
}
