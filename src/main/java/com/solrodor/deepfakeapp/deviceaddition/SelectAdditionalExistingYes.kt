/*
 * Turns a Boolean callback into a no-argument action that passes true on every call.
 */
package com.solrodor.deepfakeapp.deviceaddition

internal class SelectAdditionalExistingYes(
    private val onSelectAdditionalExistingDeviceAvailability: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectAdditionalExistingDeviceAvailability(true)
    }
}
