/*
 * Stores typed text in shared Compose state, but drops any edit longer than 60 characters, so the
 * previous value stays.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class AdditionalDeviceDescriptionInput(
    private val deviceDescription: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 60) {
            deviceDescription.value = value
        }
    }
}
