/*
 * Carries one phone log event ready for display: raw device, phone and time values beside prepared
 * labels and nested device, phone and detail rows. Computed getters swap missing values for fixed
 * fallback text, so views need no null checks.
 */
package com.solrodor.deepfakeapp.profile

data class PhoneLogEventUiModel(
    val id: String,
    val eventType: String,
    val eventTypeLabel: String,
    val description: String,
    val deviceName: String? = null,
    val deviceId: String? = null,
    val primaryPhoneNumber: String? = null,
    val relatedPhoneNumbers: List<String>? = null,
    val historicalSnapshotComplete: Boolean = false,
    val occurredAt: String? = null,
    val occurredAtDisplay: String,
    val summary: String,
    val startedAt: String? = null,
    val startedAtDisplay: String? = null,
    val completedAt: String? = null,
    val completedAtDisplay: String? = null,
    val status: String,
    val statusLabel: String,
    val statusTone: String,
    val isTerminal: Boolean = false,
    val isSuccessful: Boolean = false,
    val devices: List<PhoneLogDeviceUiModel> = emptyList(),
    val phones: List<PhoneLogPhoneUiModel> = emptyList(),
    val details: List<PhoneLogDetailUiModel> = emptyList(),
    val source: String
) {
    /**
     * Trimming first makes null, empty and whitespace-only names fall back to the same text; the
     * next two getters use the same rule.
     */
    val deviceNameDisplay: String
        get() = deviceName?.trim()?.takeIf { it.isNotBlank() } ?: "לא קיים מידע היסטורי"

    val deviceIdDisplay: String
        get() = deviceId?.trim()?.takeIf { it.isNotBlank() } ?: "לא קיים מידע היסטורי"

    val primaryPhoneNumberDisplay: String
        get() = primaryPhoneNumber?.trim()?.takeIf { it.isNotBlank() } ?: "לא קיים מידע היסטורי"

    /**
     * A null list shows the fallback text, but an empty list shows a separate short text; entries
     * join untrimmed, so [a, b] shows a, b.
     */
    val relatedPhoneNumbersDisplay: String
        get() = relatedPhoneNumbers?.let { values ->
            if (values.isEmpty()) "אין" else values.joinToString(", ")
        } ?: "לא קיים מידע היסטורי"
}
