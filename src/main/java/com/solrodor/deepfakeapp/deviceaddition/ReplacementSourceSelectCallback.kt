package com.solrodor.deepfakeapp.deviceaddition

/**
 * Binds one source device identifier so the click passes it unchanged to the selection handler.
 */
private class ReplacementSourceSelectCallback(
    private val onSelectReplacementSourceDevice: (String) -> Unit,
    private val sourceDeviceIdentifier: String,
) : () -> Unit {
    override fun invoke() {
        onSelectReplacementSourceDevice(sourceDeviceIdentifier)
    }
}
