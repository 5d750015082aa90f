package com.solrodor.deepfakeapp.deviceaddition

/**
 * The result of a finished addition, replacement or re-enrollment: the session token and trusted
 * device identity to store, and whether the user must sign in again instead.
 */
data class DeviceAdditionCompletion(
    val token: String? = null,
    val trustedDeviceToken: String? = null,
    val userId: String? = null,
    val identityId: String? = null,
    val phoneNumber: String? = null,
    val deviceDescription: String? = null,
    val requiresLoginAgain: Boolean,
    val message: String,
)
