package com.solrodor.deepfakeapp.deviceaddition

import com.solrodor.deepfakeapp.network.DeviceActionOptionDto

/**
 * What the sign-in hands to the device flow when the server answers that this device is unknown:
 * the account, the one-time device action token with its lifetime, the actions the server offers,
 * and an optional preferred action and source device.
 */
data class DeviceAdditionEntryContext(
    val message: String? = null,
    val userId: String = "",
    val fullName: String = "",
    val email: String = "",
    val deviceActionToken: String = "",
    val deviceActionTokenExpiresInSeconds: Int = 0,
    val actions: List<DeviceActionOptionDto> = emptyList(),
    val rememberMe: Boolean = false,
    val preferredAction: String? = null,
    val preferredSourceDeviceId: String? = null,
    val restoreReenrollment: Boolean = false,
)
