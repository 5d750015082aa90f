package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

// Selects the device with the focused id, or else the device owning the focused binding.
internal fun selectDeviceFromFocus(
    focusedDeviceId: String?,
    focusedBindingId: String?,
    devices: List<MyPhoneDeviceUiModel>,
    selectedDeviceId: MutableState<String?>,
) {
    val requestedDeviceId = focusedDeviceId?.trim().orEmpty()
    val requestedBindingId = focusedBindingId?.trim().orEmpty()
    // A non-blank device id wins even when it matches nothing; the binding id is only consulted
    // when the device id is blank.
    val device = when {
        requestedDeviceId.isNotBlank() -> devices.firstOrNull { it.id == requestedDeviceId }
        requestedBindingId.isNotBlank() ->
            devices.firstOrNull { device -> device.phoneNumbers.any { it.id == requestedBindingId } }
        else -> null
    } ?: return
    selectedDeviceId.value = device.id
}
