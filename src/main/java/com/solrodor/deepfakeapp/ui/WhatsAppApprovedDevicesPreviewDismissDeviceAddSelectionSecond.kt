/*
 * Hides the device-add selection by clearing the same shared visibility flag, and changes no other
 * state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class WhatsAppApprovedDevicesPreviewDismissDeviceAddSelectionSecond(private val showDeviceAddSelection: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        
                    showDeviceAddSelection.value = false
                }
}
