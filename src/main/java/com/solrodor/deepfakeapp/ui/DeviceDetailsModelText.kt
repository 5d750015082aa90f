/*
 * Shows the device model as plain text only while not editing. When the model is empty or
 * whitespace, a fixed Hebrew placeholder is shown instead.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class DeviceDetailsModelText(
    private val isEditing: Boolean,
    private val device: MyPhoneDeviceUiModel
) {
    @Composable
    operator fun invoke() {
        if (!isEditing) {
            Text(
                text = device.model.ifBlank { "תיאור המכשיר" },
            )
        }
    }
}
