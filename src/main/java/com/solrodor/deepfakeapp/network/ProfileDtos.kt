/*
 * Bodies for the profile screens: the profile itself, trusted contacts and the contacts offered
 * for picking, impostor-alert contacts, profile notifications, and two paged histories, the phone
 * log and the suspicious-call journal. Both history responses wrap their event lists in the same
 * paging fields: page, page_size, total_count and has_more. Each event nests smaller types. In the
 * phone log these are devices and phones that keep both an event-time and a current description.
 * In the journal they are caller and receiver parties and their devices. Most fields have
 * defaults, so missing keys parse to null, empty or false.
 */
package com.solrodor.deepfakeapp.network

/**
 * Profile, trusted-contact, impostor-alert and selectable-contact bodies. Property names keep the
 * snake_case JSON keys, as in the other DTOs here.
 */
data class ProfileResponse(
    val id: String? = null,
    val full_name: String? = null,
    val email: String? = null,
    val phone_number: String? = null,
    val phone_verified: Boolean = false
)

/**
 * id and phone_number are required. ProfileRepository.removeTrustedContact finds a contact by its
 * normalized phone_number and deletes it by id.
 */
data class ProfileTrustedContactDto(
    val id: String,
    val contact_name: String? = null,
    val phone_number: String,
    val verifies_me: Boolean = false,
    val is_registered_verifro: Boolean = false,
    val is_registered_user: Boolean = false
)

/**
 * A name and number pair with no id; both fields are required.
 */
data class TrustedContactItem(
    val contact_name: String,
    val phone_number: String
)

/**
 * contact_name and phone_number are required; id and source have defaults.
 */
data class SelectableContactResponse(
    val id: String = "",
    val contact_name: String,
    val phone_number: String,
    val source: String? = null
)

/**
 * contacts defaults to empty, and ProfileRepository also turns a null body into an empty list.
 */
data class SelectableContactsResponse(
    val contacts: List<SelectableContactResponse> = emptyList()
)

/**
 * verification_required has no default. ProfileRepository.addTrustedContact always sends false,
 * while createTrustedContact passes the caller's value.
 */
data class CreateTrustedContactRequest(
    val contact_name: String,
    val phone_number: String,
    val verification_required: Boolean
)

class UpdateTrustedContactRequest
class TrustedContactMutationResponse
class DeleteTrustedContactResponse

/**
 * Unlike the trusted-contact DTO, all three fields are required here, the name included.
 */
data class ImpostorAlertContactDto(
    val id: String,
    val contact_name: String,
    val phone_number: String
)

/**
 * max_contacts defaults to 0 when the key is absent.
 */
data class ImpostorAlertContactsResponse(
    val contacts: List<ImpostorAlertContactDto> = emptyList(),
    val max_contacts: Int = 0
)

/**
 * One body serves both create and update; ProfileRepository passes the contact id to the update
 * call separately.
 */
data class ImpostorAlertContactRequest(
    val contact_name: String,
    val phone_number: String
)

class ImpostorAlertContactMutationResponse
class ImpostorAlertContactDeleteResponse

data class ProfileNotificationsResponse(
    val notifications: List<ProfileNotificationDto> = emptyList()
)

data class ProfileNotificationDto(
    val id: String,
    val title: String? = null,
    val message: String? = null
)

/**
 * All three fields are required, so an update always sends full_name, email and phone_number
 * together.
 */
data class UpdateProfileRequest(
    val full_name: String,
    val email: String,
    val phone_number: String
)
/**
 * These eight declare no properties.
 */
class ChangePasswordProfileRequest
class ChangePasswordProfileResponse
class SensitiveActionChallengeRequest
class SensitiveActionChallengeResponse
class DeviceHistoryResponse
class ProfileDeviceActionStartRequest
class ProfileDeviceActionStartResponse
class VersionResponse

/**
 * One page of the phone log. Pages start at 1, as ApiService.getPhoneLog's default says.
 */
data class PhoneLogResponse(
    val success: Boolean,
    val message: String? = null,
    val details: String? = null,
    val title: String? = null,
    val events: List<PhoneLogEventDto> = emptyList(),
    val page: Int = 1,
    val page_size: Int = 0,
    val total_count: Int = 0,
    val has_more: Boolean = false
)

/**
 * event_id and event_type are required. related_phone_numbers is the only nullable list here, so
 * null and an empty list stay distinct; the other lists default to empty. occurred_at, started_at
 * and completed_at stay as server strings and are not parsed here.
 */
data class PhoneLogEventDto(
    val event_id: String,
    val event_type: String,
    val event_type_label: String = "",
    val description: String? = null,
    val summary: String = "",
    val device_name: String? = null,
    val device_id: String? = null,
    val primary_phone_number: String? = null,
    val related_phone_numbers: List<String>? = null,
    val historical_snapshot_complete: Boolean = false,
    val occurred_at: String? = null,
    val started_at: String? = null,
    val completed_at: String? = null,
    val status: String = "",
    val status_label: String = "",
    val status_tone: String = "",
    val is_terminal: Boolean = false,
    val is_successful: Boolean = false,
    val devices: List<PhoneLogDeviceDto> = emptyList(),
    val phones: List<PhoneLogPhoneDto> = emptyList(),
    val details: List<PhoneLogDetailDto> = emptyList(),
    val source: String = ""
)

/**
 * description_at_event and current_description keep the device's name at the event and its name
 * now side by side; PhoneLogDeviceUiModel has the matching pair displayNameAtEvent and
 * currentDisplayName.
 */
data class PhoneLogDeviceDto(
    val role: String = "",
    val role_label: String = "",
    val description_at_event: String? = null,
    val current_description: String? = null,
    val model: String? = null,
    val status: String? = null,
    val status_label: String = "",
    val status_reason: String? = null,
    val phones: List<PhoneLogPhoneDto> = emptyList()
)

/**
 * is_verified and is_primary are nullable with a null default, so an absent key stays unknown
 * rather than false. PhoneLogPhoneUiModel keeps them nullable too.
 */
data class PhoneLogPhoneDto(
    val number: String,
    val status: String? = null,
    val status_label: String = "",
    val binding_status: String? = null,
    val binding_status_label: String? = null,
    val status_reason: String? = null,
    val is_verified: Boolean? = null,
    val is_primary: Boolean? = null
)

/**
 * key is required; label, value and value_direction default to empty strings.
 */
data class PhoneLogDetailDto(
    val key: String,
    val label: String = "",
    val value: String = "",
    val value_direction: String = ""
)

/**
 * One page of the suspicious-call journal, in the same paging shape as the phone log.
 */
data class SuspiciousCallJournalResponse(
    val success: Boolean,
    val message: String? = null,
    val details: String? = null,
    val title: String? = null,
    val events: List<SuspiciousCallJournalEventDto> = emptyList(),
    val page: Int = 1,
    val page_size: Int = 0,
    val total_count: Int = 0,
    val has_more: Boolean = false
)

/**
 * caller and receiver default to a SuspiciousCallPartyDto with every field at its default, so they
 * are never null; only suspicious_device may be null. The timestamps occurred_at, call_started_at,
 * red_detected_at, session_created_at and detected_at stay as strings. occurred_at_source is a
 * separate field next to occurred_at.
 */
data class SuspiciousCallJournalEventDto(
    val journal_event_id: String,
    val session_id: String? = null,
    val source: String = "",
    val occurred_at: String? = null,
    val occurred_at_source: String? = null,
    val call_started_at: String? = null,
    val red_detected_at: String? = null,
    val session_created_at: String? = null,
    val detected_at: String? = null,
    val event_type: String? = null,
    val event_type_label: String? = null,
    val reason: String = "",
    val reason_label: String = "",
    val details: List<String> = emptyList(),
    val summary: String? = null,
    val source_event_types: List<String> = emptyList(),
    val heartbeat_failure_count: Int = 0,
    val started_verified_green: Boolean = false,
    val viewer_role: String = "",
    val suspicious_side: String = "",
    val caller_suspicious: Boolean = false,
    val receiver_suspicious: Boolean = false,
    val session_status: String = "",
    val authentication_state: String = "",
    val correlation_status: String = "",
    val caller: SuspiciousCallPartyDto = SuspiciousCallPartyDto(),
    val receiver: SuspiciousCallPartyDto = SuspiciousCallPartyDto(),
    val suspicious_device: SuspiciousCallDeviceDto? = null
)

/**
 * Every field has a default, which is what lets the journal event build an empty party as its
 * default value.
 */
data class SuspiciousCallPartyDto(
    val phone_number: String? = null,
    val contact_name: String? = null,
    val trust_anchor_phone_number: String? = null,
    val is_related_number: Boolean = false,
    val device: SuspiciousCallDeviceDto? = null
)

/**
 * database_id and device_id are separate ids; all four fields may be null.
 */
data class SuspiciousCallDeviceDto(
    val database_id: String? = null,
    val device_id: String? = null,
    val description: String? = null,
    val model: String? = null
)
