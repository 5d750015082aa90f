/*
 * Applies each device-description edit to the on-screen state and saves it under the
 * "device_description" preference key, so both copies stay in step.
 */
package com.solrodor.deepfakeapp.ui

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class DeviceDescriptionChangeHandler(
    private val registrationDevicePreferences: SharedPreferences,
    private val deviceDescriptionState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        // Longer input is ignored completely. For example, a 61-character paste leaves both the
        // state and the saved preference at their previous text.
        if (value.length <= 60) {
            deviceDescriptionState.value = value
            registrationDevicePreferences.edit()
                .putString("device_description", value)
                .apply()
        }
    }
}
