/*
 * Writes typed text into shared state only if it has at most 60 characters; a longer edit is
 * ignored.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class DeviceDescriptionInput(
    private val deviceDescription: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 60) {
            deviceDescription.value = value
        }
    }
}
