/*
 * Carries the state of a device-add request, with any observed phone and times, and a failure
 * reason.
 */
package com.solrodor.deepfakeapp.network

/**
 * canComplete defaults to false, and the optional fields default to null.
 */
data class WhatsAppDeviceAddStatusResponse(
    val requestId: String,
    val accountId: String,
    val phone: String,
    val status: String,
    val observedPhone: String? = null,
    val observedAt: String? = null,
    val emailSentAt: String? = null,
    val expiresAt: String,
    val completedAt: String? = null,
    val canComplete: Boolean = false,
    val failureReason: String? = null
)
