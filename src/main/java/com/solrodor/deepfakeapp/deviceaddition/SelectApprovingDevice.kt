/*
 * Binds one device identifier to the selection callback, so running the action reports the
 * identifier given at construction.
 */
package com.solrodor.deepfakeapp.deviceaddition

internal class SelectApprovingDevice(
    private val onSelectApprovingDevice: (String) -> Unit,
    private val deviceIdentifier: String,
) : () -> Unit {
    override fun invoke() {
        onSelectApprovingDevice(deviceIdentifier)
    }
}
