package com.solrodor.deepfakeapp.network

/**
 * WhatsApp account-link bodies. Like the WhatsApp DTOs beside this file they use camelCase keys.
 */
data class WhatsAppAccountsResponse(
    val accounts: List<WhatsAppAccountDto> = emptyList()
)

data class WhatsAppAccountDto(
    val accountId: String,
    val phone: String,
    val devices: List<WhatsAppAccountDeviceDto> = emptyList(),
    val accountRemovalPending: Boolean = false,
    val deviceAddPending: Boolean = false,
    val deviceAddRequestId: String? = null,
    val deviceAddBindingId: String? = null
)

/**
 * verificationStatus is the server's state of this device's link, e.g. VERIFIED or PENDING_EMAIL.
 */
data class WhatsAppAccountDeviceDto(
    val bindingId: String,
    val deviceId: String,
    val nickname: String,
    val model: String? = null,
    val verificationStatus: String,
    val lastVerifiedScanAt: String? = null,
    val hasHistoricalVerification: Boolean = false,
    val isCurrentDevice: Boolean = false,
    val removalPending: Boolean = false
)

data class WhatsAppEnrollmentStartRequest(
    val phone: String,
    val publicKey: String
)

data class WhatsAppEnrollmentStartResponse(
    val requestId: String,
    val phone: String,
    val nonce: String,
    val signaturePayload: String,
    val expiresAt: String,
    val observerReady: Boolean = false
)

data class WhatsAppEnrollmentStatusResponse(
    val status: String,
    val failureReason: String? = null,
    val observedAt: String? = null
)

data class WhatsAppDeviceAddStartRequest(
    val publicKey: String
)

/**
 * Completing a device add sends the same requestId, nonce and signature as completing an
 * enrollment.
 */
typealias WhatsAppDeviceAddCompleteRequest = WhatsAppEnrollmentCompleteRequest

data class WhatsAppPendingRequestRequest(
    val accountId: String,
    val bindingId: String
)
