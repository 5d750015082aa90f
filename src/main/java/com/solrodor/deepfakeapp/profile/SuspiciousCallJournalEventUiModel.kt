/*
 * Defines the display models for the suspicious-call journal. An event keeps raw server values
 * next to their display labels: reason and rawReason, event type and its label, suspicious side
 * and its label. It holds two party entries, caller and receiver, and each may carry a device. The
 * export row is separate and holds one record's columns as plain strings and numbers. It has no
 * nullable text and has a single details string where the event has a list.
 */
package com.solrodor.deepfakeapp.profile

// One suspicious-call journal event, mapped from SuspiciousCallJournalEventDto.
data class SuspiciousCallJournalEventUiModel(
    val id: String,
    val sessionId: String?,
    val source: String,
    val occurredAt: String?,
    val occurredAtDisplay: String,
    val occurredAtSource: String,
    val occurredAtSourceLabel: String,
    val callStartedAt: String?,
    val callStartedAtDisplay: String?,
    val redDetectedAt: String?,
    val redDetectedAtDisplay: String?,
    val eventType: String,
    val eventTypeLabel: String,
    val heartbeatFailureCount: Int,
    val startedVerifiedGreen: Boolean,
    val details: List<String>,
    val summary: String,
    val sourceEventTypes: List<String>,
    val viewerRole: String,
    val suspiciousSide: String,
    val suspiciousSideLabel: String,
    val callerSuspicious: Boolean,
    val receiverSuspicious: Boolean,
    val rawReason: String,
    val reasonLabel: String,
    val rawSessionStatus: String?,
    val rawAuthenticationState: String?,
    val correlationStatus: String?,
    val caller: SuspiciousCallPartyUiModel,
    val receiver: SuspiciousCallPartyUiModel,
    val suspiciousDevice: SuspiciousCallDeviceUiModel?
)

/**
 * The phone number is always present. The contact name, trust-anchor number and device are null
 * when unknown.
 */
data class SuspiciousCallPartyUiModel(
    val phoneNumber: String,
    val contactName: String?,
    val trustAnchorPhoneNumber: String?,
    val isRelatedNumber: Boolean,
    val device: SuspiciousCallDeviceUiModel?
)

/**
 * An all-null device still yields a name through displayName. Entries with no device at all are
 * represented by a null SuspiciousCallDeviceUiModel reference instead.
 */
data class SuspiciousCallDeviceUiModel(
    val databaseId: String?,
    val deviceId: String?,
    val description: String?,
    val model: String?
) {
    // The user's description names the device best; the model and then the id stand in for it.
    val displayName: String
        get() = description ?: model ?: deviceId ?: databaseId ?: "מכשיר לא ידוע"
}

/**
 * Every text column is non-null. Display fields that are nullable on the event, such as
 * callStartedAtDisplay, must be given a string value to fill this row.
 */
data class SuspiciousCallJournalExportRow(
    val recordNumber: Int,
    val occurredAtDisplay: String,
    val eventTypeLabel: String,
    val callStartedAtDisplay: String,
    val redDetectedAtDisplay: String,
    val suspiciousSideLabel: String,
    val callerPhoneNumber: String,
    val callerContactName: String,
    val callerTrustedNumber: String,
    val receiverPhoneNumber: String,
    val receiverContactName: String,
    val receiverTrustedNumber: String,
    val deviceName: String,
    val heartbeatFailureCount: Int,
    val details: String,
    val summary: String
)
