/*
 * Holds one pending phone-binding request as immutable UI state, with helpers that classify the
 * request and tell whether the current device is its source or its target. Apart from the four
 * required identifiers and status, every field defaults to null or false.
 */
package com.solrodor.deepfakeapp.profile

import java.util.Locale

/**
 * All can* capability flags default to false, so an action stays off unless the caller sets it.
 */
data class PhoneBindingPendingUiModel(
    val requestId: String,
    val actionType: String? = null,
    val requestSource: String? = null,
    val status: String,
    val phoneNumber: String,
    val deviceId: String,
    val targetDeviceDescription: String? = null,
    val bindingId: String? = null,
    val sourceBindingId: String? = null,
    val sourceDeviceId: String? = null,
    val sourceDeviceDescription: String? = null,
    val sourceDeviceApprovedAt: String? = null,
    val sourceDeviceUnavailable: Boolean = false,
    val accountReauthenticatedAt: String? = null,
    val phoneVerificationRequestId: String? = null,
    val gatewayPhoneNumber: String? = null,
    val flashCallNonce: String? = null,
    val flashCallExpiresAt: String? = null,
    val initialSignaturePayload: String? = null,
    val sourceDeviceApprovalSignaturePayload: String? = null,
    val sourceDeviceRejectionSignaturePayload: String? = null,
    val finalSignaturePayload: String? = null,
    val actionAndroidNotificationDue: Boolean = false,
    val reminderIntervalHours: Int? = null,
    val canRetryFlashCall: Boolean = false,
    val canResendEmail: Boolean = false,
    val canRefreshSourceDeviceApprovalChallenge: Boolean = false,
    val canUseSourceDeviceUnavailable: Boolean = false,
    val canRefreshFinalChallenge: Boolean = false,
    val canCancel: Boolean = false,
    val nextStep: String? = null,
    val failureCode: String? = null,
    val failureReason: String? = null
) {
    /**
     * A null action type becomes empty and yields false; the comparison ignores case, so
     * "transfer" also matches.
     */
    val isTransfer: Boolean
        get() = actionType.orEmpty().uppercase(Locale.US) == "TRANSFER"

    // A missing or blank source device id never matches the current device.
    fun isSourceDevice(currentDeviceId: String): Boolean =
        sourceDeviceId?.trim()?.takeIf { it.isNotBlank() } == currentDeviceId.trim()

    /**
     * Both ids are trimmed but compared case-sensitively, so " abc" matches "abc"; a blank
     * deviceId does match a blank current id.
     */
    fun isTargetDevice(currentDeviceId: String): Boolean = deviceId.trim() == currentDeviceId.trim()
}
