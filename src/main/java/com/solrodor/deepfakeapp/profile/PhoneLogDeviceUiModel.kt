package com.solrodor.deepfakeapp.profile

// A device named in a phone-log event, as it was at the event and as it is now.
data class PhoneLogDeviceUiModel(
    val role: String,
    val roleLabel: String,
    val displayNameAtEvent: String? = null,
    val currentDisplayName: String? = null,
    val model: String? = null,
    val status: String? = null,
    val statusLabel: String,
    val statusReason: String? = null,
    val phones: List<PhoneLogPhoneUiModel> = emptyList()
)

data class PhoneLogPhoneUiModel(
    val number: String,
    val status: String? = null,
    val statusLabel: String,
    val bindingStatus: String? = null,
    val bindingStatusLabel: String? = null,
    val statusReason: String? = null,
    val isVerified: Boolean? = null,
    val isPrimary: Boolean? = null
)

data class PhoneLogDetailUiModel(
    val key: String,
    val label: String,
    val value: String,
    val valueDirection: String
)

// One spreadsheet row of the phone-log export; device and phone columns join their values with " | ".
data class PhoneLogExportRow(
    val recordNumber: Int,
    val occurredAt: String,
    val eventType: String,
    val description: String,
    val deviceName: String,
    val deviceId: String,
    val primaryPhoneNumber: String,
    val relatedPhoneNumbers: String,
    val status: String,
    val summary: String,
    val startedAt: String,
    val completedAt: String,
    val deviceNames: String,
    val deviceModels: String,
    val deviceStatuses: String,
    val deviceNamesAtEvent: String,
    val deviceStatusReasons: String,
    val phoneNumbers: String,
    val phoneStatuses: String,
    val phonePrimary: String,
    val phoneVerified: String,
    val details: String,
    val source: String
)
