/*
 * Turns a Boolean callback into a no-argument action that passes true.
 */
package com.solrodor.deepfakeapp.deviceaddition

internal class SelectOldDeviceYes(
    private val onSelectOldDeviceAvailability: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectOldDeviceAvailability(true)
    }
}
