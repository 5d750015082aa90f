/*
 * Turns a Boolean callback into a no-argument action that passes false on every call.
 */
package com.solrodor.deepfakeapp.deviceaddition

internal class SelectAdditionalExistingNo(
    private val onSelectAdditionalExistingDeviceAvailability: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectAdditionalExistingDeviceAvailability(false)
    }
}
