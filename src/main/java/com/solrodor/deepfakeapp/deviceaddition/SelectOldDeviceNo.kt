/*
 * Turns a Boolean callback into a no-argument action that passes false.
 */
package com.solrodor.deepfakeapp.deviceaddition

internal class SelectOldDeviceNo(
    private val onSelectOldDeviceAvailability: (Boolean) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onSelectOldDeviceAvailability(false)
    }
}
