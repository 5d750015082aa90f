/*
 * Closes the device-add selection by setting its shared visibility flag to false, and leaves all
 * other state untouched.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class WhatsAppApprovedDevicesPreviewDismissDeviceAddSelection(private val showDeviceAddSelection: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        
                    // Dismiss with no side effects
                    showDeviceAddSelection.value = false
                }
}
