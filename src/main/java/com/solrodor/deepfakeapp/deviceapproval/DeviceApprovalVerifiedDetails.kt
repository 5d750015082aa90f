/*
 * Holds one device approval request's details as read-only properties: four required strings
 * identify and describe it, and every other field defaults to null or an empty list, so it can be
 * built with only the values that are present.
 */
package com.solrodor.deepfakeapp.deviceapproval

import com.solrodor.deepfakeapp.network.DeviceApprovalDeviceDto
import com.solrodor.deepfakeapp.network.DeviceApprovalTransferredPhoneDto

/**
 * As a data class, its equality, hashCode and copy cover all fifteen properties, and the expiry
 * and payload version stay as unparsed strings.
 */
data class DeviceApprovalVerifiedDetails(
    val requestType: String,
    val requestId: String,
    val title: String,
    val question: String,
    val sourceDevice: DeviceApprovalDeviceDto? = null,
    val requestedDevice: DeviceApprovalDeviceDto? = null,
    val requestedPhoneNumber: String? = null,
    val maskedRequestedPhoneNumber: String? = null,
    val transferredPhoneNumbers: List<DeviceApprovalTransferredPhoneDto> = emptyList(),
    val sourcePrimaryPhoneNumber: String? = null,
    val replacementReason: String? = null,
    val replacementReasonLabel: String? = null,
    val replacementReasonDetails: String? = null,
    val challengeExpiresAt: String? = null,
    val signaturePayloadVersion: String? = null
)
