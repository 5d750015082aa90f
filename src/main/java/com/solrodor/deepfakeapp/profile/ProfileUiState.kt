/*
 * Holds one immutable snapshot of everything the profile screen shows, grouped into the personal
 * area, my phones with their binding flow, two paged event lists and the impostor-alert contacts.
 * Each paged list has the same set of fields: loaded events, page, page size, total count, a
 * has-more flag, separate first-load and load-more flags, and a current index. The current index
 * selects the event on screen. The computed properties below turn that index into the selected
 * event and its 1-based position. A change is made by copying the whole state, so any field not
 * named in the copy keeps its old value.
 */
package com.solrodor.deepfakeapp.profile

import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.ui.MyPhoneDeviceUiModel

/**
 * The state ProfileViewModel publishes: the personal area, my phones and their binding flow, the
 * phone log, the suspicious-call journal and the impostor-alert contacts.
 */
data class ProfileUiState(
    val isLoading: Boolean = false,
    val profile: ProfileResponse? = null,
    val trustedContacts: List<ProfileTrustedContactDto> = emptyList(),
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val infoMessage: String? = null,

    val isProfileLoading: Boolean = false,
    val myPhonesError: String? = null,
    val profileMessage: String? = null,
    val myPhones: List<MyPhoneDeviceUiModel> = emptyList(),
    val pendingPhoneBindings: List<PhoneBindingPendingUiModel> = emptyList(),
    val phoneBindingFlow: PhoneBindingFlowUiState = PhoneBindingFlowUiState(),
    val isSavingMyPhoneDescription: Boolean = false,
    val myPhoneDescriptionSaveMessage: String? = null,
    val pendingPhoneBindingMessage: String? = null,
    val pendingPhoneBindingSuccessMessage: String? = null,
    val isHandlingPhoneBindingRequest: Boolean = false,
    val phoneBindingStatusMessage: String? = null,
    val isBindingActionLoading: Boolean = false,
    val bindingActionMessage: String? = null,
    val bindingActionErrorMessage: String? = null,

    val isPhoneLogLoading: Boolean = false,
    val isPhoneLogLoadingMore: Boolean = false,
    val phoneLogErrorMessage: String? = null,
    val phoneLogTitle: String = "לוג טלפונים",
    val phoneLogEvents: List<PhoneLogEventUiModel> = emptyList(),
    val phoneLogPage: Int = 0,
    val phoneLogPageSize: Int = 100,
    val phoneLogTotalCount: Int = 0,
    val phoneLogHasMore: Boolean = false,
    val phoneLogCurrentIndex: Int = 0,

    val isSuspiciousCallJournalLoading: Boolean = false,
    val isSuspiciousCallJournalLoadingMore: Boolean = false,
    val suspiciousCallJournalErrorMessage: String? = null,
    val suspiciousCallJournalTitle: String = "לוג שיחות עם חשד להתחזות",
    val suspiciousCallJournalEvents: List<SuspiciousCallJournalEventUiModel> = emptyList(),
    val suspiciousCallJournalPage: Int = 0,
    val suspiciousCallJournalPageSize: Int = 50,
    val suspiciousCallJournalTotalCount: Int = 0,
    val suspiciousCallJournalHasMore: Boolean = false,
    val suspiciousCallJournalCurrentIndex: Int = 0,

    val impostorAlertContacts: List<ImpostorAlertContactDto> = emptyList(),
    val impostorAlertContactsMax: Int = 0,
    val isImpostorAlertContactsLoaded: Boolean = false,
    val isImpostorAlertSettingsLoading: Boolean = false,
    val isImpostorAlertContactsSaving: Boolean = false,
    val impostorAlertContactsMessage: String? = null,
    val impostorAlertContactsError: String? = null
) {
    // getOrNull returns null instead of throwing when the index is outside the list. For example,
    // index 0 on an empty list, or index 5 with three events loaded, both give null.
    val currentPhoneLogEvent: PhoneLogEventUiModel?
        get() = phoneLogEvents.getOrNull(phoneLogCurrentIndex)

    // 1-based position of the selected event; 0 when nothing is loaded.
    val phoneLogCurrentPosition: Int
        get() = if (phoneLogEvents.isEmpty()) 0 else phoneLogCurrentIndex + 1

    // Returns null for an out-of-range index, just as the phone-log property above does, so the
    // screen can read it before any journal page is loaded.
    val currentSuspiciousCallJournalEvent: SuspiciousCallJournalEventUiModel?
        get() = suspiciousCallJournalEvents.getOrNull(suspiciousCallJournalCurrentIndex)

    // With 50 events and index 49 this gives 50. An empty list gives 0 even if the index was left
    // at a non-zero value.
    val suspiciousCallJournalCurrentPosition: Int
        get() = if (suspiciousCallJournalEvents.isEmpty()) 0 else suspiciousCallJournalCurrentIndex + 1
}
