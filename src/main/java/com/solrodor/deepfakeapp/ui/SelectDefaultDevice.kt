package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

// Keeps a selection that is still listed; otherwise prefers this phone, then an active one, then the first.
internal fun selectDefaultDevice(
    devices: List<MyPhoneDeviceUiModel>,
    selectedDeviceId: MutableState<String?>,
    currentDeviceId: String?,
) {
    // A selection still present in the list wins, even when it is not this phone; a null selection
    // never matches an id.
    if (devices.any { it.id == selectedDeviceId.value }) return
    val currentPhysicalDevice = devices.firstOrNull { isCurrentPhysicalDevice(it, currentDeviceId) }
    // Becomes null when the list is empty.
    selectedDeviceId.value =
        currentPhysicalDevice?.id
            ?: devices.firstOrNull { it.status.equals("ACTIVE", ignoreCase = true) }?.id
            ?: devices.firstOrNull()?.id
}
