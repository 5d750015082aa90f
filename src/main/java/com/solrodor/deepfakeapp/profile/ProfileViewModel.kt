package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.PhoneBindingPendingRequestDto
import com.solrodor.deepfakeapp.network.PhoneBindingStatusResponse
import com.solrodor.deepfakeapp.network.PhoneLogDetailDto
import com.solrodor.deepfakeapp.network.PhoneLogDeviceDto
import com.solrodor.deepfakeapp.network.PhoneLogEventDto
import com.solrodor.deepfakeapp.network.PhoneLogPhoneDto
import kotlinx.coroutines.CoroutineScope
import com.solrodor.deepfakeapp.network.StartPhoneBindingActionResponse
import com.solrodor.deepfakeapp.network.SuspiciousCallDeviceDto
import com.solrodor.deepfakeapp.network.SuspiciousCallJournalEventDto
import com.solrodor.deepfakeapp.network.SuspiciousCallPartyDto
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthStorage
import com.solrodor.deepfakeapp.ui.MyPhoneDeviceUiModel
import com.solrodor.deepfakeapp.ui.MyPhoneNumberUiModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

/**
 * Public methods that talk to the server launch in viewModelScope and report only through uiState.
 * The share and export builders read the current state synchronously. The two
 * prepareAll...ExportRows functions suspend their caller while they page through the server.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val DEFAULT_FLASH_CALL_TTL_MS = 20000L
        private const val KEY_PHONE_BINDING_REQUEST_ID = "binding_request_id"
        private const val KEY_PHONE_VERIFICATION_CONFIRMING_REQUEST_ID = "confirming_request_id"
        private const val KEY_PHONE_VERIFICATION_CONTEXT = "verification_context"
        private const val KEY_PHONE_VERIFICATION_DEVICE_ID = "device_id"
        private const val KEY_PHONE_VERIFICATION_EXPIRES_AT_MS = "expires_at_ms"
        private const val KEY_PHONE_VERIFICATION_GATEWAY_PHONE_NUMBER = "gateway_phone_number"
        private const val KEY_PHONE_VERIFICATION_NONCE = "nonce"
        private const val KEY_PHONE_VERIFICATION_PHONE_NUMBER = "phone_number"
        private const val KEY_PHONE_VERIFICATION_REQUEST_ID = "request_id"
        private const val MAX_SUSPICIOUS_CALL_DETAIL_LINES = 4
        private const val PHONE_BINDING_FLASH_CALL_POLL_INTERVAL_MS = 1000L
        private const val PHONE_BINDING_POLL_INTERVAL_MS = 3000L
        private const val PHONE_BINDING_POLL_MAX_ATTEMPTS = 200
        private const val PHONE_BINDING_REMOVE_SIGNATURE_VERSION = "PHONE_BINDING_REMOVE_V2"
        private const val PHONE_BINDING_SET_PRIMARY_SIGNATURE_VERSION = "PHONE_BINDING_SET_PRIMARY_V1"
        private const val PHONE_LOG_PAGE_SIZE = 100
        private const val PHONE_VERIFICATION_CONTEXT_PHONE_BINDING_ADD = "PHONE_BINDING_ADD"
        private const val PHONE_VERIFICATION_PREFS_NAME = "phone_verification_state"
        private const val STATUS_ACTION_REQUIRED = "ACTION_REQUIRED"
        private const val STATUS_CANCELLED = "CANCELLED"
        private const val STATUS_COMPLETED = "COMPLETED"
        private const val STATUS_DEVICE_CHALLENGE_ISSUED = "DEVICE_CHALLENGE_ISSUED"
        private const val STATUS_EMAIL_CONFIRMATION_PENDING = "EMAIL_CONFIRMATION_PENDING"
        private const val STATUS_EXPIRED = "EXPIRED"
        private const val STATUS_FAILED = "FAILED"
        private const val STATUS_FINAL_DEVICE_CONFIRMATION_PENDING = "FINAL_DEVICE_CONFIRMATION_PENDING"
        private const val STATUS_FLASH_CALL_PENDING = "FLASH_CALL_PENDING"
        private const val STATUS_TRANSFER_REQUIRED = "TRANSFER_REQUIRED"
        private const val SUSPICIOUS_CALL_JOURNAL_PAGE_SIZE = 50
        private const val TAG = "ProfileViewModel"

        // Binding request statuses after which polling stops
        private val TERMINAL_PHONE_BINDING_STATUSES: Set<String> =
            setOf(STATUS_COMPLETED, STATUS_CANCELLED, STATUS_EXPIRED, STATUS_FAILED)
    }

    /**
     * Holds the one status polling loop this view model tracks. startPhoneBindingStatusPolling
     * cancels the previous job before storing a new one. The error, reset, cancel, final-confirm
     * and onCleared paths cancel it too, so a stale loop cannot keep overwriting phoneBindingFlow
     * after the user has moved on.
     */
    private var phoneBindingStatusPollingJob: Job? = null

    /**
     * Application context, used for SharedPreferences and DeviceIdentityProvider so that no
     * Activity is held by the view model.
     */
    private val appContext: Context = application.applicationContext
    private val profileRepository = ProfileRepository(application)
    private val authStorage = AuthStorage(application)

    /**
     * Single source of truth for every screen section. All writes go through update, which retries
     * its lambda on contention. This lets the journal, phone log, binding and contact coroutines
     * run at once without dropping each other's fields.
     */
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * Starts the first full load: profile and trusted contacts in parallel, then the device list,
     * then page 1 of the suspicious call journal. Only the profile block can throw out of
     * coroutineScope. loadMyPhonesInternal and loadSuspiciousCallJournalPage catch their own
     * errors into myPhonesError and suspiciousCallJournalErrorMessage.
     */
    fun loadProfileData() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                // coroutineScope waits for both async children. If one fails, the other is
                // cancelled and the exception reaches the catch below, which also skips the phone
                // and journal loads.
                coroutineScope {
                    loadProfileDataBlock(this)

                    // Runs only after the profile block succeeded. showLoading is false because
                    // isLoading already covered this load, and polling for a pending request on
                    // this device is restarted by default.
                    loadMyPhonesInternal(showLoading = false)
                    loadSuspiciousCallJournalPage(page = 1, append = false)
                }
            } catch (e: Exception) {
                // Only profile and trusted-contact failures arrive here, so errorMessage reflects
                // those two loads. The fixed escaped text is used when the exception carries no
                // message.
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        errorMessage = e.message ?: "\u05d8\u05e2\u05d9\u05e0\u05ea \u05e4\u05e8\u05d8\u05d9 \u05d4\u05de\u05e9\u05ea\u05de\u05e9 \u05e0\u05db\u05e9\u05dc\u05d4"
                    )
                }
            }
        }
    }

    /**
     * Fetches profile and trusted contacts concurrently in the caller's scope, then awaits both.
     * The profile response is checked first, so when both fail the user sees the profile error. A
     * missing profile body is an error, while a missing contacts body becomes an empty list.
     */
    private suspend fun loadProfileDataBlock(scope: CoroutineScope) {
        val profileDeferred = scope.async { profileRepository.getProfile() }
        val trustedContactsDeferred = scope.async { profileRepository.getTrustedContacts() }

        val profileResponse = profileDeferred.await()
        val trustedContactsResponse = trustedContactsDeferred.await()

        if (!profileResponse.isSuccessful) {
            throw Exception(
                responseErrorMessage(profileResponse, "טעינת פרטי המשתמש נכשלה")
            )
        }

        if (!trustedContactsResponse.isSuccessful) {
            throw Exception(
                responseErrorMessage(trustedContactsResponse, "טעינת אנשי הקשר המהימנים נכשלה")
            )
        }

        val profile = profileResponse.body()
            ?: throw Exception("השרת החזיר תשובה ריקה עבור פרטי המשתמש")

        val trustedContacts = trustedContactsResponse.body().orEmpty()

        // isLoading is cleared here, before the device list and journal are fetched, so the
        // profile appears while those sections are still loading.
        _uiState.update {
            it.copy(
                isLoading = false,
                profile = profile,
                trustedContacts = trustedContacts,
                errorMessage = null
            )
        }
    }

    /**
     * User-triggered reload. It shows isProfileLoading, clears the previous error and profile
     * message, and lets loadMyPhonesInternal restart polling for an active request on this device.
     */
    fun loadMyPhones() {
        viewModelScope.launch {
            loadMyPhonesInternal(true)
        }
    }

    /**
     * Every failure, whether HTTP, an empty body or success=false, is thrown and caught below, so
     * it always ends up in myPhonesError and clears isProfileLoading.
     */
    private suspend fun loadMyPhonesInternal(showLoading: Boolean, restartStatusPolling: Boolean = true) {
        // With showLoading false the spinner is not turned on. Both the success and failure
        // branches below still set isProfileLoading to false.
        if (showLoading) {
            _uiState.update { it.copy(isProfileLoading = true, myPhonesError = null, profileMessage = null) }
        }

        try {
            val response = profileRepository.getMyPhones()
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת המכשירים ומספרי הטלפון נכשלה"))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור המכשירים ומספרי הטלפון")
            if (!body.success) {
                // Error text prefers details, then error, then a fixed message. Blank strings are
                // skipped, so a details value of spaces falls through to error.
                throw Exception(body.details?.takeIf { it.isNotBlank() } ?: body.error?.takeIf { it.isNotBlank() } ?: "טעינת המכשירים ומספרי הטלפון נכשלה")
            }

            // Pending requests keep the server's status casing. Comparisons upper-case with
            // Locale.US, so "completed" and "COMPLETED" both count as terminal and are left out of
            // activeRequests.
            val pendingRequests = body.pending_requests.map { toUiModel(it) }
            val activeRequests = pendingRequests.filter { it.status.uppercase(Locale.US) !in TERMINAL_PHONE_BINDING_STATUSES }

            val devices = body.devices.map { device ->
                MyPhoneDeviceUiModel(
                    id = device.device_id,
                    androidId = device.android_id,
                    model = device.model.orEmpty(),
                    description = device.description,
                    status = device.status,
                    statusReason = device.status_reason,
                    phoneNumbers = device.phone_numbers.map { phone ->
                        val phoneBindingId = phone.binding_id?.trim()?.takeIf { it.isNotBlank() }
                        // Both sides go through normalizePhoneForServer, so "050-1234567" on the
                        // device and "+972501234567" on a pending request match as the same
                        // number.
                        val normalizedPhone = normalizePhoneForServer(phone.phone_number)
                        // Prefer a match by binding id, then fall back to the phone number.
                        val relatedRequest = activeRequests.firstOrNull { pending ->
                            pending.deviceId == device.device_id &&
                                !phoneBindingId.isNullOrBlank() && pending.bindingId?.trim() == phoneBindingId
                        } ?: activeRequests.firstOrNull { pending ->
                            pending.deviceId == device.device_id &&
                                normalizePhoneForServer(pending.phoneNumber) == normalizedPhone
                        }

                        // The row id is the trimmed binding id when present, otherwise the phone's
                        // own id. pendingActionRequestId is set only when the matched request
                        // waits for email confirmation or final device confirmation, so only those
                        // two steps are offered for continuation from the row.
                        MyPhoneNumberUiModel(
                            id = phoneBindingId ?: phone.id,
                            phoneNumber = phone.phone_number,
                            isPrimary = phone.is_primary,
                            status = phone.status,
                            canRemove = phone.can_remove,
                            actionRequired = phone.action_required,
                            pendingActionRequestId = relatedRequest
                                ?.takeIf { it.status.uppercase(Locale.US) in setOf("EMAIL_CONFIRMATION_PENDING", "FINAL_DEVICE_CONFIRMATION_PENDING") }
                                ?.requestId
                        )
                    }
                )
            }

            // currentDeviceId returns an empty string when the id cannot be resolved. The match
            // below then succeeds only for a request whose deviceId is also empty.
            val currentDeviceId = currentDeviceId()
            val activePendingForCurrentDevice = pendingRequests.firstOrNull { request ->
                request.deviceId == currentDeviceId && request.status.uppercase(Locale.US) !in TERMINAL_PHONE_BINDING_STATUSES
            }

            // The active request replaces the on-screen flow only when the flow has no request id
            // or already shows that same request. Example: the flow shows request A and the server
            // reports request B pending for this device, so the flow stays on A and B appears only
            // in pendingPhoneBindings.
            _uiState.update { state ->
                val restoredFlow = if (activePendingForCurrentDevice != null && (state.phoneBindingFlow.requestId.isNullOrBlank() || state.phoneBindingFlow.requestId == activePendingForCurrentDevice.requestId)) {
                    state.phoneBindingFlow.fromPendingRequest(activePendingForCurrentDevice)
                } else {
                    state.phoneBindingFlow
                }

                state.copy(
                    isProfileLoading = false,
                    myPhonesError = null,
                    myPhones = devices,
                    pendingPhoneBindings = pendingRequests,
                    phoneBindingFlow = restoredFlow
                )
            }

            // Re-saves the Flash Call record to preferences when the request is still
            // FLASH_CALL_PENDING. This lets resolvePhoneBindingFlashCallDeadlineAtMs find this
            // request's deadline after a reload.
            if (activePendingForCurrentDevice != null) {
                restoreFlashCallStateIfAvailable(activePendingForCurrentDevice)
                // Callers that must not disturb the running poll pass false, including
                // refreshPhoneBindingStatusInternal, which runs inside it.
                // startPhoneBindingStatusPolling cancels the current job before launching a new
                // one.
                if (restartStatusPolling) {
                    val activeUppercase = activePendingForCurrentDevice.status.uppercase(Locale.US)
                    // If it's already in ACTION_REQUIRED, do NOT start polling.
                    if (activeUppercase != "ACTION_REQUIRED") {
                        startPhoneBindingStatusPolling(activePendingForCurrentDevice.requestId)
                    }
                }
            }
        } catch (e: Exception) {
            // On any failure the previous myPhones and pendingPhoneBindings stay in place. Only
            // the error text and the spinner change.
            _uiState.update {
                it.copy(
                    myPhonesError = e.message ?: "טעינת המכשירים ומספרי הטלפון נכשלה",
                    isProfileLoading = false
                )
            }
        }
    }

    /**
     * Reloads from page 1 and replaces the loaded events. The guard reads the flags before
     * launching, so a load already marked in progress is not started a second time.
     */
    fun loadSuspiciousCallJournal() {
        val current = _uiState.value
        if (current.isSuspiciousCallJournalLoading || current.isSuspiciousCallJournalLoadingMore) return
        viewModelScope.launch { loadSuspiciousCallJournalPage(page = 1, append = false) }
    }

    fun refreshSuspiciousCallJournal() {
        loadSuspiciousCallJournal()
    }

    /**
     * Requests the page after the last one the server reported. coerceAtLeast(1) turns a stored
     * page of 0 or less into a request for page 1.
     */
    fun loadMoreSuspiciousCallJournal() {
        val current = _uiState.value
        if (current.isSuspiciousCallJournalLoading || current.isSuspiciousCallJournalLoadingMore || !current.suspiciousCallJournalHasMore) return
        val nextPage = (current.suspiciousCallJournalPage + 1).coerceAtLeast(1)
        viewModelScope.launch { loadSuspiciousCallJournalPage(page = nextPage, append = true) }
    }

    fun moveToFirstSuspiciousCallJournalEvent() {
        _uiState.update { state ->
            state.copy(
                suspiciousCallJournalCurrentIndex = 0
            )
        }
    }

    /**
     * Moves back one event without any request. At index 0 it stays at 0.
     */
    fun moveToPreviousSuspiciousCallJournalEvent() {
        _uiState.update { state ->
            val previousIndex = (state.suspiciousCallJournalCurrentIndex - 1).coerceAtLeast(0)
            state.copy(
                suspiciousCallJournalCurrentIndex = previousIndex
            )
        }
    }

    /**
     * Inside the loaded list this only moves the index. At the last loaded event, with more pages
     * on the server, it loads the next page and asks to select the first new event: with 50 events
     * loaded and index 49, the next page is requested with requestedSelectionIndex 50. Without
     * more pages the index stays put.
     */
    fun moveToNextSuspiciousCallJournalEvent() {
        val state = _uiState.value
        if (state.isSuspiciousCallJournalLoading || state.isSuspiciousCallJournalLoadingMore) return
        val currentIndex = state.suspiciousCallJournalCurrentIndex
        if (currentIndex < state.suspiciousCallJournalEvents.lastIndex) {
            _uiState.update { it.copy(suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalCurrentIndex + 1) }
            return
        }
        if (!state.suspiciousCallJournalHasMore) return

        // previousEventCount becomes the index of the first appended event.
        // loadSuspiciousCallJournalPage clamps it if deduplication leaves fewer events.
        val previousEventCount = state.suspiciousCallJournalEvents.size
        val nextPage = (state.suspiciousCallJournalPage + 1).coerceAtLeast(1)
        viewModelScope.launch {
            loadSuspiciousCallJournalPage(
                page = nextPage,
                append = true,
                requestedSelectionIndex = previousEventCount
            )
        }
    }

    /**
     * Jumps to the final event. If the server has no more pages, it only selects the last loaded
     * index, which is 0 for an empty list. Otherwise it first loads every remaining page and
     * selects the last index once paging stops.
     */
    fun moveToLastSuspiciousCallJournalEvent() {
        val state = _uiState.value
        if (state.isSuspiciousCallJournalLoading || state.isSuspiciousCallJournalLoadingMore) return

        if (!state.suspiciousCallJournalHasMore) {
            _uiState.update {
                it.copy(
                    suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalEvents.lastIndex.coerceAtLeast(0)
                )
            }
            return
        }

        // hasMore is read again inside the coroutine because the state may change between the
        // check above and the start of this launch.
        viewModelScope.launch {
            var lastLoadedPage = 0
            val currentState = _uiState.value
            if (currentState.suspiciousCallJournalHasMore) {
                lastLoadedPage = currentState.suspiciousCallJournalPage
                // lastLoadedPage holds the page number from before this request, so the loop
                // condition can tell whether the server moved forward.
                loadSuspiciousCallJournalPage(
                    page = (lastLoadedPage + 1).coerceAtLeast(1),
                    append = true
                )
            }

            // Keep loading pages while the last load succeeded and the page number advanced.
            while (
                _uiState.value.suspiciousCallJournalErrorMessage == null &&
                _uiState.value.suspiciousCallJournalHasMore &&
                _uiState.value.suspiciousCallJournalPage > lastLoadedPage
            ) {
                // Example: starting at page 2, page 3 is requested. The server answers page 3 with
                // has_more true, so the loop sets lastLoadedPage to 3 and asks for page 4. An
                // answer that repeated page 2 would fail page > lastLoadedPage and end the loop.
                val updatedState = _uiState.value
                if (!updatedState.suspiciousCallJournalHasMore) break
                lastLoadedPage = updatedState.suspiciousCallJournalPage
                loadSuspiciousCallJournalPage(
                    page = (lastLoadedPage + 1).coerceAtLeast(1),
                    append = true
                )
            }

            // Runs after paging ends for any reason, including an error, so the selection lands on
            // the last event that did load.
            _uiState.update {
                it.copy(
                    suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalEvents.lastIndex.coerceAtLeast(0)
                )
            }
        }
    }

    /**
     * Loads one page of 50 journal events and either replaces the list or appends to it. Errors do
     * not propagate: they end up in suspiciousCallJournalErrorMessage with both loading flags
     * cleared, and the previously loaded events stay.
     */
    private suspend fun loadSuspiciousCallJournalPage(
        page: Int,
        append: Boolean,
        requestedSelectionIndex: Int? = null
    ) {
        // Exactly one of the two loading flags is set: the full flag for a first page, the
        // load-more flag for an append. The public guards read these flags to reject overlapping
        // loads.
        _uiState.update {
            it.copy(
                isSuspiciousCallJournalLoading = !append,
                isSuspiciousCallJournalLoadingMore = append,
                suspiciousCallJournalErrorMessage = null
            )
        }

        try {
            val response = profileRepository.getSuspiciousCallJournal(page = page, pageSize = 50)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת יומן השיחות החשודות נכשלה"))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור יומן השיחות החשודות")
            // Error text prefers message, then details, then a fixed message; each is trimmed and
            // skipped when blank.
            if (!body.success) {
                throw Exception(
                    body.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: body.details?.trim()?.takeIf { it.isNotBlank() }
                        ?: "טעינת יומן השיחות החשודות נכשלה"
                )
            }

            // Each DTO is fully converted by toSuspiciousCallJournalUiModel, so the merge below
            // works on finished display models.
            val pageEvents = body.events.map { it.toSuspiciousCallJournalUiModel() }
            _uiState.update { state ->
                // Events are deduplicated by session id, falling back to the event id.
                val mergedEvents = if (append) {
                    state.suspiciousCallJournalEvents + pageEvents
                } else {
                    pageEvents
                }.distinctBy { event ->
                    event.sessionId?.trim()?.takeIf { it.isNotBlank() } ?: event.id
                }

                // Selection rules: an empty list gives 0; an append with a requested index clamps
                // that index into range; a plain append keeps the current index, clamped; a
                // replacement starts at 0. Example: 50 events plus a page of 50 with two repeated
                // session ids gives 98 events, and a requested index of 50 stays 50.
                val selectedIndex = when {
                    mergedEvents.isEmpty() -> 0
                    append && requestedSelectionIndex != null -> requestedSelectionIndex.coerceIn(0, mergedEvents.lastIndex)
                    append -> state.suspiciousCallJournalCurrentIndex.coerceIn(0, mergedEvents.lastIndex)
                    else -> 0
                }

                // page, page_size, total_count and has_more come from the server response, not
                // from the requested page. The paging loops compare these values to decide whether
                // to continue.
                state.copy(
                    isSuspiciousCallJournalLoading = false,
                    isSuspiciousCallJournalLoadingMore = false,
                    suspiciousCallJournalTitle = body.title?.trim()?.takeIf { it.isNotBlank() }
                        ?: "לוג שיחות עם חשד להתחזות",
                    suspiciousCallJournalEvents = mergedEvents,
                    suspiciousCallJournalPage = body.page,
                    suspiciousCallJournalPageSize = body.page_size,
                    suspiciousCallJournalTotalCount = body.total_count,
                    suspiciousCallJournalHasMore = body.has_more,
                    suspiciousCallJournalCurrentIndex = selectedIndex,
                    suspiciousCallJournalErrorMessage = null
                )
            }
        } catch (e: Exception) {
            // The events, page and hasMore values from the last success are kept, so a retry
            // continues from the same place.
            _uiState.update {
                it.copy(
                    isSuspiciousCallJournalLoading = false,
                    isSuspiciousCallJournalLoadingMore = false,
                    suspiciousCallJournalErrorMessage = e.message ?: "טעינת יומן השיחות החשודות נכשלה"
                )
            }
        }
    }

    fun clearSuspiciousCallJournalError() {
        _uiState.update { it.copy(suspiciousCallJournalErrorMessage = null) }
    }

    fun buildSuspiciousCallJournalShareText(): String = buildCurrentSuspiciousCallJournalShareText()

    /**
     * Builds text for the selected event only. The position line uses
     * suspiciousCallJournalTotalCount from the server, so it can read 3 of 120 while only 50
     * events are loaded. The event text is trimmed; the no-event text is returned as built.
     */
    fun buildCurrentSuspiciousCallJournalShareText(): String {
        val state = _uiState.value
        val event = state.currentSuspiciousCallJournalEvent

        if (event == null) {
            return buildString {
                appendLine(state.suspiciousCallJournalTitle)
                appendLine()
                append("לא נמצאה רשומה לשיתוף")
            }
        }

        return buildString {
            appendLine(state.suspiciousCallJournalTitle)
            appendLine("רשומה ${state.suspiciousCallJournalCurrentPosition} מתוך ${state.suspiciousCallJournalTotalCount}")
            appendLine()
            appendSuspiciousCallJournalEvent(event)
        }.trim()
    }

    /**
     * Covers only the events already loaded and does not fetch further pages. Records are numbered
     * from 1 and separated by a dashed line, with no separator after the last.
     */
    fun buildAllSuspiciousCallJournalShareText(): String {
        val state = _uiState.value
        val events = state.suspiciousCallJournalEvents

        if (events.isEmpty()) {
            return buildString {
                appendLine(state.suspiciousCallJournalTitle)
                appendLine()
                append("לא נמצאו שיחות שסומנו בחשד להתחזות")
            }
        }

        return buildString {
            appendLine(state.suspiciousCallJournalTitle)
            appendLine()

            events.forEachIndexed { index, event ->
                appendLine("רשומה ${index + 1}")
                appendSuspiciousCallJournalEvent(event)

                if (index < events.lastIndex) {
                    appendLine()
                    appendLine("--------------------")
                    appendLine()
                }
            }
        }.trim()
    }

    /**
     * Loads the first page if nothing is loaded, then keeps requesting the next page until the
     * server reports no more or a load fails to move forward, and returns rows for everything
     * loaded. The caller is suspended for the whole sequence.
     */
    suspend fun prepareAllSuspiciousCallJournalExportRows(): List<SuspiciousCallJournalExportRow> {
        val firstState = _uiState.value

        if (firstState.suspiciousCallJournalEvents.isEmpty()) {
            loadSuspiciousCallJournalPage(
                page = 1,
                append = false
            )
        }

        // Keep loading pages until there are no more or a page load fails to advance.
        while (true) {
            val latestState = _uiState.value

            if (!latestState.suspiciousCallJournalHasMore) {
                break
            }

            val previousPage = latestState.suspiciousCallJournalPage
            val nextPage = (previousPage + 1).coerceAtLeast(1)

            loadSuspiciousCallJournalPage(
                page = nextPage,
                append = true
            )

            // advanced also requires hasMore, so a successful last page ends the loop here too.
            // After an error, the rows are built from whatever pages did load.
            val currentState = _uiState.value
            val advanced = currentState.suspiciousCallJournalErrorMessage == null &&
                currentState.suspiciousCallJournalHasMore &&
                currentState.suspiciousCallJournalPage > previousPage

            if (!advanced) {
                break
            }
        }

        return buildSuspiciousCallJournalExportRows()
    }

    /**
     * Maps loaded events to rows numbered from 1 in list order. Null optional fields become empty
     * strings, a missing suspicious device gives an empty device name, and the detail lines are
     * joined with single spaces.
     */
    fun buildSuspiciousCallJournalExportRows(): List<SuspiciousCallJournalExportRow> {
        val state = _uiState.value

        return state.suspiciousCallJournalEvents.mapIndexed { index, event ->
            SuspiciousCallJournalExportRow(
                recordNumber = index + 1,
                occurredAtDisplay = event.occurredAtDisplay,
                eventTypeLabel = event.eventTypeLabel,
                callStartedAtDisplay = event.callStartedAtDisplay.orEmpty(),
                redDetectedAtDisplay = event.redDetectedAtDisplay.orEmpty(),
                suspiciousSideLabel = event.suspiciousSideLabel,
                callerPhoneNumber = event.caller.phoneNumber,
                callerContactName = event.caller.contactName.orEmpty(),
                callerTrustedNumber = event.caller.trustAnchorPhoneNumber.orEmpty(),
                receiverPhoneNumber = event.receiver.phoneNumber,
                receiverContactName = event.receiver.contactName.orEmpty(),
                receiverTrustedNumber = event.receiver.trustAnchorPhoneNumber.orEmpty(),
                deviceName = event.suspiciousDevice?.displayName.orEmpty(),
                heartbeatFailureCount = event.heartbeatFailureCount,
                details = event.details.joinToString(" "),
                summary = event.summary
            )
        }
    }

    /**
     * Writes one event as plain lines for sharing. The detection-time line appears only when both
     * timestamps were found and the raw start and detection values differ. The failure-count line
     * appears only above 0, and at most four detail bullets are written.
     */
    private fun StringBuilder.appendSuspiciousCallJournalEvent(event: SuspiciousCallJournalEventUiModel) {
        appendLine("סוג האירוע: ${event.eventTypeLabel}")
        appendLine("${event.occurredAtSourceLabel}: ${event.occurredAtDisplay}")

        if (
            event.callStartedAtDisplay != null &&
            event.redDetectedAtDisplay != null &&
            event.callStartedAt != event.redDetectedAt
        ) {
            appendLine("החשד זוהה: ${event.redDetectedAtDisplay}")
        }

        appendLine("מתקשר: ${event.caller.phoneNumber}${contactNameSuffix(event.caller.contactName)}")
        appendRelatedNumberIfNeeded("מתקשר", event.caller)

        appendLine("מקבל השיחה: ${event.receiver.phoneNumber}${contactNameSuffix(event.receiver.contactName)}")
        appendRelatedNumberIfNeeded("מקבל השיחה", event.receiver)

        appendLine("מיקום החשד: ${event.suspiciousSideLabel}")

        event.suspiciousDevice?.let { device ->
            appendLine("מכשיר רלוונטי: ${device.displayName}")
        }

        if (event.heartbeatFailureCount > 0) {
            appendLine("כשלי רציפות אימות: ${event.heartbeatFailureCount}")
        }

        appendLine("פרטים:")
        event.details.take(4).forEach { detail ->
            appendLine("• $detail")
        }
    }

    /**
     * Adds the linked main number for a party only when the server marked it as a related number
     * and the anchor number is not blank after trimming.
     */
    private fun StringBuilder.appendRelatedNumberIfNeeded(
        partyLabel: String,
        party: SuspiciousCallPartyUiModel
    ) {
        val trustAnchorPhoneNumber = party.trustAnchorPhoneNumber?.trim()?.takeIf { it.isNotBlank() }

        if (party.isRelatedNumber && trustAnchorPhoneNumber != null) {
            appendLine("$partyLabel – מספר ראשי קשור: $trustAnchorPhoneNumber")
        }
    }

    /**
     * Phone log counterpart of loadSuspiciousCallJournal. It is ignored while any phone log load
     * runs; otherwise it reloads page 1 and replaces the list.
     */
    fun loadPhoneLog() {
        val state = _uiState.value

        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) {
            return
        }

        viewModelScope.launch {
            loadPhoneLogPage(
                page = 1,
                append = false
            )
        }
    }

    fun refreshPhoneLog() {
        loadPhoneLog()
    }

    /**
     * Asks for the page after the server-reported phoneLogPage. It is skipped while loading or
     * when the server reported no further pages.
     */
    fun loadMorePhoneLog() {
        val state = _uiState.value

        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore || !state.phoneLogHasMore) {
            return
        }

        val nextPage = (state.phoneLogPage + 1).coerceAtLeast(1)

        viewModelScope.launch {
            loadPhoneLogPage(
                page = nextPage,
                append = true
            )
        }
    }

    fun moveToFirstPhoneLogEvent() {
        _uiState.update {
            it.copy(
                phoneLogCurrentIndex = 0
            )
        }
    }

    /**
     * Steps back one event locally; the index does not go below 0.
     */
    fun moveToPreviousPhoneLogEvent() {
        _uiState.update {
            it.copy(phoneLogCurrentIndex = (it.phoneLogCurrentIndex - 1).coerceAtLeast(0))
        }
    }

    /**
     * Same stepping rule as the journal: move within the loaded events, or at the last loaded
     * event load the next page and select its first event at index previousLoadedCount. That index
     * is clamped if deduplication shrinks the list.
     */
    fun moveToNextPhoneLogEvent() {
        val state = _uiState.value
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) return

        if (state.phoneLogCurrentIndex < state.phoneLogEvents.lastIndex) {
            _uiState.update { it.copy(phoneLogCurrentIndex = it.phoneLogCurrentIndex + 1) }
            return
        }

        if (!state.phoneLogHasMore) return

        val previousLoadedCount = state.phoneLogEvents.size
        val nextIndex = previousLoadedCount
        val nextPage = (state.phoneLogPage + 1).coerceAtLeast(1)

        viewModelScope.launch {
            loadPhoneLogPage(page = nextPage, append = true, requestedSelectionIndex = nextIndex)
        }
    }

    /**
     * Selects the last phone log event, first loading every remaining page when the server has
     * more. The selection update at the end runs whether paging finished or stopped on an error.
     */
    fun moveToLastPhoneLogEvent() {
        val state = _uiState.value
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) return

        if (!state.phoneLogHasMore) {
            _uiState.update {
                it.copy(phoneLogCurrentIndex = it.phoneLogEvents.lastIndex.coerceAtLeast(0))
            }
            return
        }

        viewModelScope.launch {
            val initialState = _uiState.value
            if (initialState.phoneLogHasMore) {
                // safetyLoadedPage is the last page number seen before a request. Paging continues
                // only while each response reports a higher page, so a server that repeats a page
                // number cannot trap the loop.
                var safetyLoadedPage = initialState.phoneLogPage
                loadPhoneLogPage(page = (safetyLoadedPage + 1).coerceAtLeast(1), append = true)

                // Keep paging until the last page, a failed load, or a page number that stops advancing.
                while (true) {
                    val refreshedState = _uiState.value
                    val canLoadMore = refreshedState.phoneLogErrorMessage == null &&
                        refreshedState.phoneLogHasMore &&
                        refreshedState.phoneLogPage > safetyLoadedPage

                    if (!canLoadMore) break

                    safetyLoadedPage = refreshedState.phoneLogPage
                    loadPhoneLogPage(page = (refreshedState.phoneLogPage + 1).coerceAtLeast(1), append = true)
                }
            }

            _uiState.update {
                it.copy(phoneLogCurrentIndex = it.phoneLogEvents.lastIndex.coerceAtLeast(0))
            }
        }
    }
    /**
     * Loads one page of 100 phone log events. Unlike the journal, events are deduplicated only by
     * event id. distinctBy keeps the first occurrence, so an event repeated on a later page keeps
     * its earlier position and content.
     */
    private suspend fun loadPhoneLogPage(
        page: Int,
        append: Boolean,
        requestedSelectionIndex: Int? = null
    ) {
        _uiState.update {
            it.copy(
                isPhoneLogLoading = !append,
                isPhoneLogLoadingMore = append,
                phoneLogErrorMessage = null
            )
        }

        try {
            val response = profileRepository.getPhoneLog(page, 100)

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת לוג הטלפונים נכשלה"))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה עבור לוג הטלפונים")

            if (!body.success) {
                throw Exception(
                    body.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: body.details?.trim()?.takeIf { it.isNotBlank() }
                        ?: "טעינת לוג הטלפונים נכשלה"
                )
            }

            val mappedEvents = body.events.map { toPhoneLogUiModel(it) }
            _uiState.update {
                val loadedEvents = if (append) {
                    (it.phoneLogEvents + mappedEvents).distinctBy { event -> event.id }
                } else {
                    mappedEvents.distinctBy { event -> event.id }
                }
                // Selection: an empty list gives 0, a replacement gives 0, a requested index is
                // clamped into range, and otherwise the current index is clamped. Example: 100
                // loaded events at index 99, then the next page adds 100 with requested index 100,
                // so index 100 is selected.
                val selectedIndex = when {
                    loadedEvents.isEmpty() -> 0
                    !append -> 0
                    requestedSelectionIndex != null -> requestedSelectionIndex.coerceIn(0, loadedEvents.lastIndex)
                    else -> it.phoneLogCurrentIndex.coerceIn(0, loadedEvents.lastIndex)
                }
                it.copy(
                    isPhoneLogLoading = false,
                    isPhoneLogLoadingMore = false,
                    phoneLogTitle = body.title?.trim()?.takeIf { title -> title.isNotBlank() } ?: "לוג טלפונים",
                    phoneLogEvents = loadedEvents,
                    phoneLogPage = body.page,
                    phoneLogPageSize = body.page_size,
                    phoneLogTotalCount = body.total_count,
                    phoneLogHasMore = body.has_more,
                    phoneLogCurrentIndex = selectedIndex,
                    phoneLogErrorMessage = null
                )
            }
        } catch (error: Exception) {
            // On failure the loaded events and paging values stay as they were; only the flags and
            // the error text change.
            _uiState.update {
                it.copy(
                    isPhoneLogLoading = false,
                    isPhoneLogLoadingMore = false,
                    phoneLogErrorMessage = error.message ?: "טעינת לוג הטלפונים נכשלה"
                )
            }
        }
    }

    fun clearPhoneLogError() {
        _uiState.update { it.copy(phoneLogErrorMessage = null) }
    }

    fun buildPhoneLogShareText(): String {
        return buildCurrentPhoneLogShareText()
    }

    /**
     * Share text for the selected event, with a position line based on the server's total count.
     * The no-event branch joins the title and message with two newlines and is not trimmed.
     */
    fun buildCurrentPhoneLogShareText(): String {
        val state = _uiState.value
        val currentEvent = state.currentPhoneLogEvent ?: return buildString {
            append(state.phoneLogTitle)
            append("\n\nלא נמצאה רשומה לשיתוף")
        }

        return buildString {
            append(state.phoneLogTitle)
            appendLine()
            appendLine("רשומה ${state.phoneLogCurrentPosition} מתוך ${state.phoneLogTotalCount}")
            appendLine()
            appendPhoneLogEvent(currentEvent)
        }.trim()
    }

    /**
     * Text for every loaded phone log event, numbered from 1 with dashed separators between
     * records. Pages not yet loaded are not included.
     */
    fun buildAllPhoneLogShareText(): String {
        val state = _uiState.value
        if (state.phoneLogEvents.isEmpty()) {
            return buildString {
                append(state.phoneLogTitle,)
                append("\n\n")
                append("לא נמצאו אירועים בלוג הטלפונים")
            }
        }
        return buildString {
            append(state.phoneLogTitle)
            appendLine()
            appendLine()

            state.phoneLogEvents.forEachIndexed { index, event ->
                appendLine("רשומה ${index + 1}")
                appendPhoneLogEvent(event)
                if (index < state.phoneLogEvents.lastIndex) {
                    appendLine()
                    appendLine("--------------------")
                    appendLine()
                }
            }
        }.trim()
    }

    /**
     * Same paging sequence as prepareAllSuspiciousCallJournalExportRows, applied to the phone log.
     * It loads page 1 if the list is empty, then next pages until has_more is false, an error
     * occurs, or the reported page number stops increasing.
     */
    suspend fun prepareAllPhoneLogExportRows(): List<PhoneLogExportRow> {
        val initialState = _uiState.value
        if (initialState.phoneLogEvents.isEmpty()) {
            loadPhoneLogPage(page = 1, append = false)
        }

        // Load the remaining pages; stop on an error or when a load does not move past the previous page.
        while (true) {
            val currentState = _uiState.value
            if (!currentState.phoneLogHasMore) {
                break
            }
            val previousPage = currentState.phoneLogPage
            val nextPage = (previousPage + 1).coerceAtLeast(1)
            loadPhoneLogPage(page = nextPage, append = true)
            val updatedState = _uiState.value
            val advanced = updatedState.phoneLogErrorMessage == null &&
                updatedState.phoneLogHasMore &&
                updatedState.phoneLogPage > previousPage
            if (!advanced) {
                break
            }
        }

        return buildPhoneLogExportRows()
    }

    /**
     * Arguments are positional, so their order must match the PhoneLogExportRow constructor.
     * Multi-value columns join per-device or per-phone values with " | ". The primary and verified
     * columns pair each number with yes, no or unknown from booleanDisplay.
     */
    fun buildPhoneLogExportRows(): List<PhoneLogExportRow> {
        return _uiState.value.phoneLogEvents.mapIndexed { index, event ->
            val allPhones = allPhoneLogPhones(event)
            PhoneLogExportRow(
                index + 1,
                event.occurredAtDisplay,
                event.eventTypeLabel,
                event.description,
                event.deviceNameDisplay,
                event.deviceIdDisplay,
                event.primaryPhoneNumberDisplay,
                event.relatedPhoneNumbersDisplay,
                event.statusLabel,
                event.summary,
                event.startedAtDisplay.orEmpty(),
                event.completedAtDisplay.orEmpty(),
                event.devices.joinToString(" | ") { it.currentDisplayName.orEmpty() },
                event.devices.joinToString(" | ") { it.model.orEmpty() },
                event.devices.joinToString(" | ") { it.statusLabel.orEmpty() },
                event.devices.joinToString(" | ") { it.displayNameAtEvent.orEmpty() },
                event.devices.joinToString(" | ") { it.statusReason.orEmpty() },
                allPhones.joinToString(" | ") { it.number },
                allPhones.joinToString(" | ") { it.statusLabel },
                allPhones.joinToString(" | ") { "${it.number}: ${booleanDisplay(it.isPrimary)}" },
                allPhones.joinToString(" | ") { "${it.number}: ${booleanDisplay(it.isVerified)}" },
                event.details.joinToString(" | ") { "${it.label}: ${it.value}" },
                event.source
            )
        }
    }

    /**
     * Writes only the event's headline fields: type, time, description, device name and id, and
     * its numbers. Status, dates, devices, phones and details appear only in the export rows.
     */
    private fun StringBuilder.appendPhoneLogEvent(event: PhoneLogEventUiModel) {
        appendLine("סוג האירוע: ${event.eventTypeLabel}")
        appendLine("מועד האירוע: ${event.occurredAtDisplay}")
        appendLine("תיאור האירוע: ${event.description}")
        appendLine("שם הטלפון: ${event.deviceNameDisplay}")
        appendLine("Device ID: ${event.deviceIdDisplay}")
        appendLine("מס' ראשי: ${event.primaryPhoneNumberDisplay}")
        appendLine("מספרים קשורים: ${event.relatedPhoneNumbersDisplay}")
    }

    private fun phoneLogShareLine(line: PhoneLogPhoneUiModel): String {
        val parts = mutableListOf<String?>()
        parts += "${line.number} — ${line.statusLabel}"
        line.bindingStatusLabel?.trim()
            ?.takeIf { it.isNotBlank() && it != line.statusLabel }
            ?.let { parts += "סטטוס שיוך: $it" }
        line.isPrimary?.let { parts += "ראשי: ${booleanDisplay(it)}" }
        line.isVerified?.let { parts += "מאומת: ${booleanDisplay(it)}" }
        line.statusReason?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { parts += "סיבה: $it" }
        return parts.filterNotNull().joinToString(separator = ", ")
    }

    /**
     * Event-level phones come before device phones, and distinctBy keeps the first entry per
     * number. An event-level entry therefore wins over the same number listed under a device.
     * Numbers that were mapped to the unknown-number placeholder collapse into one entry.
     */
    private fun allPhoneLogPhones(event: PhoneLogEventUiModel): List<PhoneLogPhoneUiModel> {
        return (event.phones + event.devices.flatMap { it.phones })
            .filter { it.number.isNotBlank() }
            .distinctBy { it.number }
    }

    /**
     * Three-valued, so a missing server flag is shown as unknown rather than as no.
     */
    private fun booleanDisplay(value: Boolean?): String {
        return when (value) {
            true -> "כן"
            false -> "לא"
            null -> "לא ידוע"
        }
    }

    // Validates the new description, saves it on the server and updates the matching phone in the UI state
    fun updateMyPhoneDescription(
        deviceId: String,
        description: String
    ) {
        // Validation messages go to the general errorMessage. The 60-character limit counts UTF-16
        // characters of the trimmed description.
        val cleanDeviceId = deviceId.trim()
        val cleanDescription = description.trim()

        if (cleanDeviceId.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = "מזהה המכשיר חסר")
            }
            return
        }

        if (cleanDescription.isEmpty()) {
            _uiState.update {
                it.copy(errorMessage = "יש להזין תיאור למכשיר")
            }
            return
        }

        if (cleanDescription.length > 60) {
            _uiState.update {
                it.copy(errorMessage = "תיאור המכשיר יכול להכיל עד 60 תווים")
            }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    errorMessage = null,
                    isSavingMyPhoneDescription = true,
                    myPhoneDescriptionSaveMessage = null
                )
            }

            try {
                val response = profileRepository.updateMyPhoneDescription(
                    cleanDeviceId,
                    cleanDescription
                )

                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response,
                            "שמירת תיאור המכשיר נכשלה"
                        )
                    )
                }

                val saveResponse = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בעת שמירת תיאור המכשיר")

                if (!saveResponse.success) {
                    throw Exception(
                        saveResponse.message?.takeIf { it.isNotBlank() }
                            ?: saveResponse.error?.takeIf { it.isNotBlank() }
                            ?: "שמירת תיאור המכשיר נכשלה"
                    )
                }

                // The server's stored description wins when it returns a non-blank one; otherwise
                // the text the user entered is shown.
                val updatedDeviceDescription = saveResponse.device
                    ?.description
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: cleanDescription

                // Matches by MyPhoneDeviceUiModel.id, which loadMyPhonesInternal sets from
                // device_id, so only the edited device changes and the list is not reloaded.
                _uiState.update { currentState ->
                    val updatedPhones = currentState.myPhones.map { phone ->
                        if (phone.id == cleanDeviceId) {
                            phone.copy(description = updatedDeviceDescription)
                        } else {
                            phone
                        }
                    }

                    currentState.copy(
                        myPhones = updatedPhones,
                        errorMessage = null,
                        isSavingMyPhoneDescription = false,
                        myPhoneDescriptionSaveMessage = "התיאור נשמר בהצלחה"
                    )
                }
            } catch (exception: Exception) {
                _uiState.update {
                    it.copy(
                        errorMessage = exception.message ?: "שמירת תיאור המכשיר נכשלה",
                        isSavingMyPhoneDescription = false
                    )
                }
            }
        }
    }

    // Starts (or restarts) the action of a pending phone binding request on this device.
    fun startPhoneBindingAction(requestId: String, restartFromBeginning: Boolean = false) {
        // The request must already be in pendingPhoneBindings, which loadMyPhonesInternal fills,
        // so an id that was not loaded is reported as not found. After the server answers, either
        // the number is already bound and the list is reloaded, or the returned challenge is
        // signed through confirmInitialPhoneBindingDevice.
        val cleanRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val pendingRequest = _uiState.value.pendingPhoneBindings.firstOrNull { it.requestId == cleanRequestId }

        if (cleanRequestId.isBlank() || pendingRequest == null) {
            updatePhoneBindingError("\u05d4\u05d1\u05e7\u05e9\u05d4 \u05dc\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05d5 \u05d4\u05e2\u05d1\u05e8\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d4")
            return
        }

        // Only the request's target device may start it; isTargetDevice is evaluated against this
        // device's id.
        if (!pendingRequest.isTargetDevice(currentDeviceId)) {
            updatePhoneBindingError("\u05d0\u05ea \u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05d9\u05e9 \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05de\u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05e9\u05d0\u05dc\u05d9\u05d5 \u05de\u05d9\u05d5\u05e2\u05d3 \u05d4\u05de\u05e1\u05e4\u05e8")
            return
        }

        // Only a call-detected add request (not a transfer) may be restarted.
        if (restartFromBeginning) {
            val requestSource = pendingRequest.requestSource.orEmpty().uppercase(Locale.US)
            if (requestSource != "CALL_DETECTED" || pendingRequest.isTransfer) {
                updatePhoneBindingError("\u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05de\u05d7\u05d3\u05e9 \u05e8\u05e7 \u05d1\u05e7\u05e9\u05d4 \u05dc\u05d4\u05d5\u05e1\u05e4\u05ea \u05de\u05e1\u05e4\u05e8 \u05e9\u05d6\u05d5\u05d4\u05d4 \u05d1\u05d8\u05dc\u05e4\u05d5\u05df \u05d4\u05d6\u05d4")
                return
            }
        }

        // Without a restart, only ACTION_REQUIRED is started here, and any other status goes to
        // resumePhoneBindingRequest. That method sends ACTION_REQUIRED back here, which then skips
        // this branch, so the two do not call each other in a loop.
        if (!restartFromBeginning && pendingRequest.status.uppercase(Locale.US) != "ACTION_REQUIRED") {
            resumePhoneBindingRequest(cleanRequestId)
            return
        }

        viewModelScope.launch {
            val fallbackMessage = "\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05e4\u05e2\u05d5\u05dc\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d4\u05e7\u05e9\u05d5\u05e8"

            // Stops any running status poll first, so its next refresh cannot overwrite the flow
            // being rebuilt below.
            phoneBindingStatusPollingJob?.cancel()
            phoneBindingStatusPollingJob = null

            // The flow is rebuilt from the pending request and marked busy. The message is chosen
            // in order: restart first, then transfer, then add.
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = state.phoneBindingFlow.fromPendingRequest(pendingRequest).copy(
                        isBusy = true,
                        isActionRequired = false,
                        message = when {
                            restartFromBeginning -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05de\u05d7\u05d3\u05e9 \u05d0\u05ea \u05d0\u05d9\u05de\u05d5\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                            pendingRequest.isTransfer -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05d4\u05e2\u05d1\u05e8\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                            else -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05d4\u05d5\u05e1\u05e4\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                        },
                        errorMessage = null
                    )
                )
            }

            try {
                val response = profileRepository.startPhoneBindingAction(
                    cleanRequestId,
                    currentDeviceId,
                    restartFromBeginning
                )
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, fallbackMessage))
                }

                val body: StartPhoneBindingActionResponse = response.body()
                    ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4 \u05d1\u05ea\u05d7\u05d9\u05dc\u05ea \u05e4\u05e2\u05d5\u05dc\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d4\u05e7\u05e9\u05d5\u05e8")

                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
                }

                // The number is already bound: show the final status and refresh the phone list.
                if (body.already_bound) {
                    // When the server omits the status, it is shown as CANCELLED.
                    // isActionInProgress, isBusy and isActionRequired are cleared so the UI leaves
                    // the action state, and the list reload shows the existing binding.
                    _uiState.update { state ->
                        state.copy(
                            phoneBindingFlow = state.phoneBindingFlow.copy(
                                requestId = cleanRequestId,
                                status = body.status ?: "CANCELLED",
                                isActionInProgress = false,
                                isBusy = false,
                                isActionRequired = false,
                                message = body.message?.takeIf { it.isNotBlank() }
                                    ?: "\u05d4\u05de\u05e1\u05e4\u05e8 \u05db\u05d1\u05e8 \u05de\u05e9\u05d5\u05d9\u05da \u05dc\u05d8\u05dc\u05e4\u05d5\u05df \u05d6\u05d4",
                                errorMessage = null
                            )
                        )
                    }
                    loadMyPhonesInternal(false)
                    return@launch
                }

                // The server may answer with a different request id, and the flow continues under
                // that id. The device id falls back to this device and the phone number to the
                // pending request's number, which is then normalized.
                val newRequestId = body.request_id.orEmpty().trim()
                val signaturePayload = body.signature_payload.orEmpty().trim()
                val deviceId = body.device_id?.trim()?.takeIf { it.isNotBlank() } ?: currentDeviceId
                val phoneNumber = normalizePhoneForServer(body.phone_number ?: pendingRequest.phoneNumber)

                // confirmInitialPhoneBindingDevice needs both a request id and a signature
                // payload, so an answer missing either is an error.
                if (newRequestId.isBlank() || signaturePayload.isBlank()) {
                    throw Exception("\u05ea\u05e9\u05d5\u05d1\u05ea \u05d4\u05e9\u05e8\u05ea \u05d7\u05e1\u05e8\u05d4 \u05d0\u05ea\u05d2\u05e8 \u05d7\u05ea\u05d9\u05de\u05d4 \u05dc\u05d4\u05ea\u05d7\u05dc\u05ea \u05d4\u05e4\u05e2\u05d5\u05dc\u05d4")
                }

                // Server values override the pending request's values where present. isBusy stays
                // true until confirmInitialPhoneBindingDevice sets it false after the Flash Call
                // details arrive.
                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            requestId = newRequestId,
                            actionType = body.action_type?.takeIf { it.isNotBlank() } ?: pendingRequest.actionType,
                            requestSource = body.request_source?.takeIf { it.isNotBlank() } ?: pendingRequest.requestSource,
                            deviceId = deviceId,
                            phoneNumber = phoneNumber,
                            status = body.status ?: "DEVICE_CHALLENGE_ISSUED",
                            nextStep = body.next_step,
                            targetDeviceDescription = body.target_device_description ?: pendingRequest.targetDeviceDescription,
                            sourceBindingId = body.source_binding_id ?: pendingRequest.sourceBindingId,
                            sourceDeviceId = body.source_device_id ?: pendingRequest.sourceDeviceId,
                            sourceDeviceDescription = body.source_device_description ?: pendingRequest.sourceDeviceDescription,
                            isBusy = true,
                            isActionRequired = false,
                            message = body.message?.takeIf { it.isNotBlank() }
                                ?: "\u05de\u05d0\u05e9\u05e8 \u05d0\u05ea \u05d4\u05de\u05db\u05e9\u05d9\u05e8 \u05d4\u05e4\u05e2\u05d9\u05dc",
                            errorMessage = null
                        )
                    )
                }

                // Signs the payload with this device's key and moves on to the Flash Call. Any
                // exception it throws lands in the catch below.
                confirmInitialPhoneBindingDevice(newRequestId, deviceId, phoneNumber, signaturePayload)
            } catch (e: Exception) {
                updatePhoneBindingError(e.message ?: fallbackMessage)
            }
        }
    }

    /**
     * Tells the server this device saw the action notification for an ACTION_REQUIRED request that
     * targets it. In any other case it returns without a request. A failed or thrown
     * acknowledgement is only logged, and a success reloads the phone list without touching
     * polling.
     */
    fun acknowledgePhoneBindingActionNotification(requestId: String) {
        val normalizedRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val request = _uiState.value.pendingPhoneBindings
            .firstOrNull { it.requestId == normalizedRequestId }
        if (
            normalizedRequestId.isBlank() ||
            currentDeviceId.isBlank() ||
            request?.isTargetDevice(currentDeviceId) != true ||
            request.status.uppercase(Locale.US) != "ACTION_REQUIRED"
        ) {
            return
        }
        viewModelScope.launch {
            try {
                val response = profileRepository.acknowledgePhoneBindingActionNotification(
                    requestId = normalizedRequestId,
                    targetDeviceId = currentDeviceId
                )
                if (!response.isSuccessful) {
                    Log.w(
                        "ProfileViewModel",
                        "Phone-binding notification ACK failed request=$normalizedRequestId code=${response.code()}"
                    )
                    return@launch
                }
                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            } catch (error: Exception) {
                Log.w(
                    "ProfileViewModel",
                    "Phone-binding notification ACK exception request=$normalizedRequestId: ${error.message}"
                )
            }
        }
    }

    fun approvePhoneBindingTransferFromSource(requestId: String) {
        decidePhoneBindingTransferFromSource(
            requestId = requestId,
            approve = true
        )
    }

    fun rejectPhoneBindingTransferFromSource(requestId: String) {
        decidePhoneBindingTransferFromSource(
            requestId = requestId,
            approve = false
        )
    }

    /**
     * Runs on the device that currently holds the number. After the local checks, it asks the
     * server for a challenge, signs either the approval or the rejection payload with this
     * device's key, and sends the decision. Messages go to pendingPhoneBindingMessage and
     * pendingPhoneBindingSuccessMessage, not to phoneBindingFlow.
     */
    private fun decidePhoneBindingTransferFromSource(
        requestId: String,
        approve: Boolean
    ) {
        val cleanRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val request = _uiState.value.pendingPhoneBindings.firstOrNull {
            it.requestId == cleanRequestId
        }

        if (cleanRequestId.isBlank() || request == null) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage = "בקשת העברת המספר לא נמצאה"
                )
            }
            return
        }

        if (!request.isTransfer) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "הבקשה אינה בקשת העברת מספר"
                )
            }
            return
        }

        // Only the source device of the transfer may decide. Other devices get a message and no
        // request is sent.
        if (!request.isSourceDevice(currentDeviceId)) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "אישור או דחיית ההעברה חייבים להתבצע מהטלפון הקודם"
                )
            }
            return
        }

        // Only TRANSFER_REQUIRED can be decided here. The Locale.US upper-casing makes the
        // server's status casing irrelevant.
        val requiredStatus =
            request.status.uppercase(Locale.US)

        if (requiredStatus != "TRANSFER_REQUIRED") {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "בקשת ההעברה אינה בשלב המתאים לאישור מהטלפון הקודם"
                )
            }
            return
        }

        // isHandlingPhoneBindingRequest stays true until one of the branches below clears it,
        // including the early already-approved return and the catch.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage = null,
                    isHandlingPhoneBindingRequest = true,
                    pendingPhoneBindingSuccessMessage = null
                )
            }

            try {
                val challengeResponse =
                    profileRepository.createPhoneBindingTransferSourceChallenge(
                        requestId = cleanRequestId,
                        sourceDeviceId = currentDeviceId
                    )

                if (!challengeResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = challengeResponse,
                            fallback = "יצירת אתגר האישור בטלפון הקודם נכשלה"
                        )
                    )
                }

                val challenge =
                    challengeResponse.body()
                        ?: throw Exception(
                            "השרת החזיר תשובה ריקה עבור אתגר האישור בטלפון הקודם"
                        )

                if (!challenge.success) {
                    throw Exception(
                        challenge.message
                            ?.takeIf { it.isNotBlank() }
                            ?: "יצירת אתגר האישור בטלפון הקודם נכשלה"
                    )
                }

                // A request that is already approved needs no signature; the list reload then
                // shows its new state.
                if (challenge.already_approved) {
                    _uiState.update {
                        it.copy(
                            pendingPhoneBindingMessage = null,
                            isHandlingPhoneBindingRequest = false,
                            pendingPhoneBindingSuccessMessage =
                                "העברת המספר כבר אושרה מהטלפון הקודם"
                        )
                    }
                    loadMyPhonesInternal(
                        showLoading = false,
                        restartStatusPolling = false
                    )
                    return@launch
                }

                // The challenge can carry separate approval and rejection payloads. Only the one
                // matching approve is signed, and a blank one stops the decision before any
                // signing.
                val signaturePayload =
                    if (approve) {
                        challenge.signature_payload
                    } else {
                        challenge.rejection_signature_payload
                    }.orEmpty()
                        .trim()

                if (signaturePayload.isBlank()) {
                    throw Exception(
                        if (approve) {
                            "אתגר חתימת האישור אינו זמין"
                        } else {
                            "אתגר חתימת הדחייה אינו זמין"
                        }
                    )
                }

                // Makes sure a device key pair exists before signing, the same order used by every
                // other signing path in this class.
                CryptoManager.generateKeyPairIfNeeded()

                val signature =
                    CryptoManager.signData(signaturePayload)

                val decisionResponse =
                    if (approve) {
                        profileRepository.approvePhoneBindingTransferSource(
                            requestId = cleanRequestId,
                            sourceDeviceId = currentDeviceId,
                            signature = signature
                        )
                    } else {
                        profileRepository.rejectPhoneBindingTransferSource(
                            requestId = cleanRequestId,
                            sourceDeviceId = currentDeviceId,
                            signature = signature
                        )
                    }

                if (!decisionResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = decisionResponse,
                            fallback =
                                if (approve) {
                                    "אישור העברת המספר נכשל"
                                } else {
                                    "דחיית העברת המספר נכשלה"
                                }
                        )
                    )
                }

                val result =
                    decisionResponse.body()
                        ?: throw Exception(
                            "השרת החזיר תשובה ריקה לאחר החלטת הטלפון הקודם"
                        )

                if (!result.success) {
                    throw Exception(
                        result.message
                            ?.takeIf { it.isNotBlank() }
                            ?: if (approve) {
                                "אישור העברת המספר נכשל"
                            } else {
                                "דחיית העברת המספר נכשלה"
                            }
                    )
                }

                // The server's message is preferred for the success text; otherwise a fixed text
                // for approval or rejection is used.
                val successMessage =
                    result.message?.takeIf { it.isNotBlank() }
                        ?: if (approve) {
                            "העברת המספר אושרה מהטלפון הקודם"
                        } else {
                            "העברת המספר נדחתה"
                        }

                _uiState.update {
                    it.copy(
                        pendingPhoneBindingMessage = null,
                        isHandlingPhoneBindingRequest = false,
                        pendingPhoneBindingSuccessMessage = successMessage
                    )
                }

                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        pendingPhoneBindingMessage =
                            e.message
                                ?: if (approve) {
                                    "אישור העברת המספר נכשל"
                                } else {
                                    "דחיית העברת המספר נכשלה"
                                },
                        isHandlingPhoneBindingRequest = false
                    )
                }
            }
        }
    }

    /**
     * Lets the target device finish a transfer when the previous phone is unreachable. It requires
     * a TRANSFER_REQUIRED transfer aimed at this device with canUseSourceDeviceUnavailable set,
     * plus a non-blank password. The server's final signature payload is stored in the flow, so a
     * later confirmFinalPhoneBinding signs it without requesting a new challenge.
     */
    fun continuePhoneBindingTransferWithoutSourceDevice(requestId: String, password: String) {
        val cleanRequestId = requestId.trim()
        val targetDeviceId = currentDeviceId()
        val pendingItem = _uiState.value.pendingPhoneBindings.firstOrNull { it.requestId == cleanRequestId }

        if (cleanRequestId.isBlank() || pendingItem == null) {
            updatePhoneBindingError("בקשת העברת המספר לא נמצאה")
            return
        }

        if (!pendingItem.isTransfer || !pendingItem.isTargetDevice(targetDeviceId)) {
            updatePhoneBindingError("המסלול החלופי חייב להתבצע מהטלפון שאליו מעבירים את המספר")
            return
        }

        val currentStatusRaw = pendingItem.status.uppercase(Locale.US)
        // Both the status and the server-provided permission flag are required; a
        // TRANSFER_REQUIRED request without the flag is refused.
        val allowByStatus = currentStatusRaw == "TRANSFER_REQUIRED" && pendingItem.canUseSourceDeviceUnavailable

        if (!allowByStatus) {
            updatePhoneBindingError("הבקשה אינה בשלב המתאים למסלול ללא גישה לטלפון הקודם")
            return
        }

        // Only blankness is checked; the password is passed on exactly as typed, without trimming.
        if (password.isBlank()) {
            updatePhoneBindingError("יש להזין את סיסמת החשבון")
            return
        }

        viewModelScope.launch {
            // The flow is rebuilt from the pending item, so a different request shown earlier is
            // replaced.
            _uiState.update {
                it.copy(
                    phoneBindingFlow = it.phoneBindingFlow.fromPendingRequest(pendingItem).copy(
                        isBusy = true,
                        isCompleted = false,
                        message = "מאמת את החשבון",
                        errorMessage = null
                    )
                )
            }

            try {
                // The password goes to the repository as given, together with the request id and
                // this device as the target.
                val unavailableResponse = profileRepository.usePhoneBindingTransferSourceUnavailable(
                    cleanRequestId,
                    targetDeviceId,
                    password
                )

                if (!unavailableResponse.isSuccessful) {
                    throw Exception(responseErrorMessage(unavailableResponse, "אימות החשבון למסלול החלופי נכשל"))
                }

                val body = unavailableResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה לאחר אימות החשבון")
                if (!body.success) throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אימות החשבון למסלול החלופי נכשל")

                val signaturePayload = body.signature_payload.orEmpty().trim()
                if (signaturePayload.isBlank()) throw Exception("תשובת השרת חסרה אתגר חתימה סופי")

                // phoneVerified and isSourceDeviceUnavailableMode are set to true, and
                // waitingTransfer and the continuation option are cleared. Missing server fields
                // fall back to the pending item's values, or to TRANSFER and
                // FINAL_DEVICE_CONFIRMATION_PENDING.
                _uiState.update {
                    it.copy(
                        phoneBindingFlow = it.phoneBindingFlow.copy(
                            requestId = body.request_id?.takeIf { value -> value.isNotBlank() } ?: cleanRequestId,
                            actionType = body.action_type?.takeIf { value -> value.isNotBlank() } ?: "TRANSFER",
                            deviceId = targetDeviceId,
                            phoneNumber = normalizePhoneForServer(body.phone_number ?: pendingItem.phoneNumber),
                            status = body.status ?: "FINAL_DEVICE_CONFIRMATION_PENDING",
                            nextStep = body.next_step,
                            targetDeviceDescription = body.target_device_description ?: pendingItem.targetDeviceDescription,
                            sourceDeviceId = body.source_device_id ?: pendingItem.sourceDeviceId,
                            sourceDeviceDescription = body.source_device_description ?: pendingItem.sourceDeviceDescription,
                            otpDevOnly = null,
                            phoneVerified = true,
                            origin = "CURRENT_SESSION",
                            finalSignaturePayload = signaturePayload,
                            waitingTransfer = false,
                            isTransferSourceUnavailableContinuationAvailable = false,
                            isSourceDeviceUnavailableMode = true,
                            isBusy = false,
                            isCompleted = false,
                            message = body.message?.takeIf { value -> value.isNotBlank() } ?: "החשבון אומת. נדרש אישור סופי בטלפון החדש",
                            errorMessage = null
                        )
                    )
                }

                // Refresh the phone list without a loading indicator or restarting status polling
                loadMyPhonesInternal(showLoading = false, restartStatusPolling = false)

            } catch (error: Exception) {
                updatePhoneBindingError(error.message ?: "אימות החשבון למסלול החלופי נכשל")
            }
        }
    }

    /**
     * Starts adding a number to this device from scratch. The number must normalize to +9725
     * followed by 8 digits: "052-1234567" becomes "+972521234567" and passes, while "02-1234567"
     * becomes "+97221234567" and is rejected.
     */
    fun startPhoneBindingAdd(phoneNumber: String) {
        val normalized = normalizePhoneForServer(phoneNumber)
        if (!isValidIsraeliMobileNumber(normalized)) {
            updatePhoneBindingError("יש להזין מספר טלפון נייד ישראלי תקין")
            return
        }

        val deviceId = currentDeviceId()
        if (deviceId.isBlank()) {
            updatePhoneBindingError("לא ניתן לזהות את המכשיר הנוכחי")
            return
        }

        viewModelScope.launch {
            // The old poll is cancelled and the whole flow replaced with a fresh state, so no
            // field from an earlier request survives.
            phoneBindingStatusPollingJob?.cancel()
            _uiState.update {
                it.copy(
                    phoneBindingFlow = PhoneBindingFlowUiState(
                        deviceId = deviceId,
                        phoneNumber = normalized,
                        isBusy = true,
                        message = "מתחיל את אימות המספר",
                    ),
                )
            }

            try {
                // The SIM hash is optional; the request is sent without it when it cannot be read.
                val simHash = try {
                    DeviceIdentityProvider
                        .getDeviceIdentity(appContext, normalized)
                        .simHash
                } catch (error: Exception) {
                    Log.w("ProfileViewModel", "SIM hash is unavailable for phone binding start: ${error.message}")
                    null
                }

                val response = profileRepository.startPhoneBindingAdd(
                    phoneNumber = normalized,
                    deviceId = deviceId,
                    simHash = simHash,
                )

                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את תהליך הוספת המספר"))
                }

                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בתחילת התהליך")
                if (!body.success) {
                    val message = body.message?.takeIf { it.isNotBlank() }
                        ?: "לא ניתן להתחיל את תהליך הוספת המספר"
                    throw Exception(message)
                }

                val requestId = body.request_id.orEmpty().trim()
                val signaturePayload = body.signature_payload.orEmpty().trim()
                if (requestId.isBlank() || signaturePayload.isBlank()) {
                    throw Exception("לא ניתן להתחיל את אימות המספר. נסה שוב")
                }

                // The number as returned by the server is used for the following steps when it is
                // present.
                val serverPhoneNumber = body.phone_number?.takeIf { it.isNotBlank() } ?: normalized
                confirmInitialPhoneBindingDevice(
                    bindingRequestId = requestId,
                    deviceId = deviceId,
                    phoneNumber = serverPhoneNumber,
                    verificationSignaturePayload = signaturePayload,
                )
            } catch (e: Exception) {
                updatePhoneBindingError(e.message ?: "לא ניתן להתחיל את תהליך הוספת המספר")
            }
        }
    }

/**
 * Finds the pending phone binding request by id and moves the UI state
 * on according to the request's status.
 */
fun resumePhoneBindingRequest(
    requestId: String
) {
    val normalizedRequestId =
        requestId.trim()

    val request =
        _uiState.value.pendingPhoneBindings.firstOrNull {
            it.requestId == normalizedRequestId
        }

    if (request == null) {
        updatePhoneBindingError(
            message = "בקשת הוספת המספר לא נמצאה"
        )
        return
    }

    // The upper-cased status decides which step is repeated. ACTION_REQUIRED starts the action;
    // DEVICE_CHALLENGE_ISSUED re-signs the saved challenge; the two pending statuses resume
    // polling; FINAL_DEVICE_CONFIRMATION_PENDING waits for the user's confirmation;
    // TRANSFER_REQUIRED depends on which side this device is; anything else shows the failure
    // reason.
    when (request.status.uppercase(Locale.US)) {
        "ACTION_REQUIRED" -> {
            startPhoneBindingAction(
                requestId = request.requestId
            )
        }

        "DEVICE_CHALLENGE_ISSUED" -> {
            // The initial challenge can be signed again only if the server kept it on the pending
            // request. Without it, the user must start over.
            val signaturePayload =
                request.initialSignaturePayload
                    .orEmpty()
                    .trim()

            if (signaturePayload.isBlank()) {
                updatePhoneBindingError(
                    message = "לא ניתן להמשיך את האימות. יש להתחיל מחדש"
                )
                return
            }

            viewModelScope.launch {
                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow =
                            state.phoneBindingFlow.fromPendingRequest(
                                request = request
                            ).copy(
                                isConfirmingDevice = true,
                                message =
                                    "מאשר את המכשיר הפעיל"
                            )
                    )
                }

                try {
                    confirmInitialPhoneBindingDevice(
                        bindingRequestId = request.requestId,
                        deviceId = request.deviceId,
                        phoneNumber = request.phoneNumber,
                        verificationSignaturePayload = signaturePayload
                    )
                } catch (exception: Exception) {
                    updatePhoneBindingError(
                        message =
                            exception.message ?: "אישור המכשיר נכשל"
                    )
                }
            }
        }

        "FLASH_CALL_PENDING" -> {
            // The Flash Call record is saved before polling starts, so the polling deadline for
            // this request can be read from preferences.
            restoreFlashCallStateIfAvailable(
                request = request
            )

            startPhoneBindingStatusPolling(
                requestId = request.requestId
            )

            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            message =
                                "ממתין לשיחת האימות הקצרה"
                        )
                )
            }
        }

        "EMAIL_CONFIRMATION_PENDING" -> {
            // Polls so the flow follows the request once its status moves on from email
            // confirmation.
            startPhoneBindingStatusPolling(
                requestId = request.requestId
            )

            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            message =
                                "המספר אומת וממתין לאישור סופי מתוך האפליקציה"
                        )
                )
            }
        }

        "FINAL_DEVICE_CONFIRMATION_PENDING" -> {
            // No polling here: this step waits for the user to call confirmFinalPhoneBinding.
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            message =
                                if (request.isTransfer) {
                                    "נדרש אישור נוסף כדי להשלים את העברת המספר"
                                } else {
                                    "נדרש אישור נוסף כדי להשלים את הוספת המספר"
                                }
                        )
                )
            }
        }

        "TRANSFER_REQUIRED" -> {
            val currentDeviceId = currentDeviceId()

            // The source device is asked to approve or reject through infoMessage. The target
            // device polls until the source decides or the user picks the path without it. Any
            // other device gets an error.
            when {
                request.isSourceDevice(
                    currentDeviceId = currentDeviceId
                ) -> {
                    _uiState.update { state ->
                        state.copy(
                            errorMessage = null,
                            infoMessage =
                                "נדרש אישור או דחייה להעברת המספר מהטלפון הזה"
                        )
                    }
                }

                request.isTargetDevice(
                    currentDeviceId = currentDeviceId
                ) -> {
                    startPhoneBindingStatusPolling(
                        requestId = request.requestId
                    )

                    _uiState.update { state ->
                        state.copy(
                            phoneBindingFlow =
                                state.phoneBindingFlow.fromPendingRequest(
                                    request = request
                                ).copy(
                                    message =
                                        "המספר אומת. ממתין לאישור מהטלפון הקודם או לבחירה במסלול החלופי"
                                )
                        )
                    }
                }

                else -> {
                    updatePhoneBindingError(
                        message = "בקשת ההעברה אינה שייכת לטלפון זה"
                    )
                }
            }
        }

        else -> {
            // Terminal and unknown statuses cannot be resumed; the server's failure reason is
            // shown when present.
            updatePhoneBindingError(
                message =
                    request.failureReason
                        ?.takeIf { it.isNotBlank() }
                        ?: "לא ניתן להמשיך את הבקשה במצבה הנוכחי"
            )
        }
    }
}

    /**
     * Signs the device challenge, confirms the device with the server, and receives the Flash Call
     * details: verification request id, gateway number, nonce and expiry. These are saved to
     * preferences and to the flow, then polling starts. Exceptions pass to the caller, which shows
     * them through updatePhoneBindingError.
     */
    private suspend fun confirmInitialPhoneBindingDevice(
        bindingRequestId: String,
        deviceId: String,
        phoneNumber: String,
        verificationSignaturePayload: String
    ) {
        try {
            CryptoManager.generateKeyPairIfNeeded()

            val signature = CryptoManager.signData(verificationSignaturePayload)

            val confirmResponse = profileRepository.confirmPhoneBindingDevice(
                requestId = bindingRequestId,
                deviceId = deviceId,
                signature = signature
            )

            if (!confirmResponse.isSuccessful) {
                throw Exception(responseErrorMessage(confirmResponse, "אישור המכשיר להוספת המספר נכשל"))
            }

            val body = confirmResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור המכשיר")

            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אישור המכשיר להוספת המספר נכשל")
            }

            // The expiry may be blank, but the other three values are required.
            // normalizePhoneForServer returns an empty string for a missing gateway number, which
            // then fails the check.
            val phoneVerificationRequestId = body.phone_verification_request_id
                ?.trim()
                .orEmpty()
            val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)
            val nonce = body.nonce
                ?.trim()
                .orEmpty()
            val verificationExpiresAt = body.verification_expires_at
                ?.trim()
                .orEmpty()

            if (
                phoneVerificationRequestId.isBlank() ||
                gatewayPhoneNumber.isBlank() ||
                nonce.isBlank()
            ) {
                throw Exception("תשובת השרת חסרה פרטים לביצוע שיחת האימות")
            }

            val resolvedPhoneNumber = body.phone_number ?: phoneNumber

            // Preferences are written before the state update and the polling start, so the
            // deadline read by the polling loop already belongs to this request.
            savePendingPhoneBindingFlashCallState(
                bindingRequestId = bindingRequestId,
                phoneVerificationRequestId = phoneVerificationRequestId,
                phoneNumber = normalizePhoneForServer(resolvedPhoneNumber),
                gatewayPhoneNumber = gatewayPhoneNumber,
                deviceId = deviceId,
                nonce = nonce,
                expiresAt = verificationExpiresAt
            )

            // These flags switch the screen to waiting for the call: confirmation and continuation
            // actions off, retry off until a status response enables it, and isPollingStatus on
            // before the polling job itself sets it.
            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        requestId = bindingRequestId,
                        deviceId = deviceId,
                        phoneNumber = normalizePhoneForServer(resolvedPhoneNumber),
                        status = body.status ?: "FLASH_CALL_PENDING",
                        nextAction = "WAIT_FOR_FLASH_CALL",
                        phoneVerificationRequestId = phoneVerificationRequestId,
                        gatewayPhoneNumber = gatewayPhoneNumber,
                        flashCallNonce = nonce,
                        flashCallExpiresAt = verificationExpiresAt,
                        isBusy = false,
                        errorMessage = null,
                        canConfirmPhoneBindingDevice = false,
                        canContinueAfterPhoneVerification = false,
                        canSimulateFlashCall = true,
                        canRetryFlashCall = false,
                        isPollingStatus = true,
                        message = "שיחת אימות קצרה תתקבל כעת. אין צורך לענות לשיחה"
                    )
                )
            }

            startPhoneBindingStatusPolling(bindingRequestId)
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Asks the server for another Flash Call. The request id comes from the argument or the
     * current flow, and the device id from the flow or this device. New verification details
     * replace the saved record, and polling restarts with a new deadline.
     */
    fun retryPhoneBindingFlashCall(requestId: String? = null) {
        val flow = _uiState.value.phoneBindingFlow

        val cleanRequestId = requestId
            ?.trim()
            .takeUnless { it.isNullOrBlank() }
            ?: flow.requestId.orEmpty().trim()

        val deviceId = flow.deviceId
            ?.trim()
            .takeUnless { it.isNullOrBlank() }
            ?: currentDeviceId()

        if (cleanRequestId.isBlank() || deviceId.isBlank()) {
            updatePhoneBindingError("בקשת האימות או מזהה המכשיר חסרים")
            return
        }

        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        isBusy = true,
                        errorMessage = null,
                        message = "מבקש שיחת אימות נוספת"
                    )
                )
            }

            try {
                val retryResponse = profileRepository.retryPhoneBindingFlashCall(
                    requestId = cleanRequestId,
                    deviceId = deviceId
                )

                if (!retryResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            retryResponse,
                            "לא ניתן לשלוח שיחת אימות נוספת"
                        )
                    )
                }

                val body = retryResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור ניסיון האימות הנוסף")

                if (!body.success) {
                    throw Exception(
                        body.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן לשלוח שיחת אימות נוספת"
                    )
                }

                val phoneVerificationRequestId = body.phone_verification_request_id
                    ?.trim()
                    .orEmpty()

                val phoneNumber = normalizePhoneForServer(
                    body.phone_number ?: flow.phoneNumber
                )

                val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)

                val nonce = body.nonce
                    ?.trim()
                    .orEmpty()

                val verificationExpiresAt = body.verification_expires_at
                    ?.trim()
                    .orEmpty()

                // Unlike the first confirmation, this path also requires a non-blank phone number.
                if (
                    phoneVerificationRequestId.isBlank() ||
                    phoneNumber.isBlank() ||
                    gatewayPhoneNumber.isBlank() ||
                    nonce.isBlank()
                ) {
                    throw Exception("תשובת השרת חסרה פרטים לשיחת האימות הנוספת")
                }

                savePendingPhoneBindingFlashCallState(
                    bindingRequestId = cleanRequestId,
                    phoneVerificationRequestId = phoneVerificationRequestId,
                    phoneNumber = phoneNumber,
                    gatewayPhoneNumber = gatewayPhoneNumber,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = verificationExpiresAt
                )

                _uiState.update { current ->
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            requestId = cleanRequestId,
                            deviceId = deviceId,
                            phoneNumber = phoneNumber,
                            status = body.status ?: "FLASH_CALL_PENDING",
                            nextAction = "WAIT_FOR_FLASH_CALL",
                            phoneVerificationRequestId = phoneVerificationRequestId,
                            gatewayPhoneNumber = gatewayPhoneNumber,
                            flashCallNonce = nonce,
                            flashCallExpiresAt = verificationExpiresAt,
                            isBusy = false,
                            errorMessage = null,
                            canSimulateFlashCall = true,
                            canRetryFlashCall = false,
                            isPollingStatus = true,
                            message = "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה"
                        )
                    )
                }

                // Restarting cancels the previous loop, whose deadline was computed for the
                // earlier call.
                startPhoneBindingStatusPolling(cleanRequestId)
            } catch (e: Exception) {
                updatePhoneBindingError(e.message ?: "לא ניתן לשלוח שיחת אימות נוספת")
            }
        }
    }

    /**
     * User-requested status check. It shows busy and reports failures through
     * updatePhoneBindingError, which also stops background polling.
     */
    fun refreshPhoneBindingStatus(requestId: String?) {
        val cleanRequestId = requestId?.trim()?.takeIf { it.isNotBlank() }
            ?: _uiState.value.phoneBindingFlow.requestId?.trim().orEmpty()
        if (cleanRequestId.isBlank()) {
            updatePhoneBindingError("בקשת הוספת המספר אינה זמינה")
            return
        }
        viewModelScope.launch {
            refreshPhoneBindingStatusInternal(cleanRequestId, showBusy = true)
        }
    }

    // Returns true while the request has not reached a terminal status; false on terminal status or failure.
    private suspend fun refreshPhoneBindingStatusInternal(
        requestId: String,
        showBusy: Boolean
    ): Boolean {
        val fallbackError = "בדיקת מצב הוספת המספר נכשלה"
        // The device id from the flow is preferred, so a request started under a specific device
        // id is queried with that id.
        val deviceId = _uiState.value.phoneBindingFlow.deviceId?.trim()?.takeIf { it.isNotBlank() } ?: currentDeviceId()
        if (deviceId.isBlank()) {
            if (showBusy) updatePhoneBindingError("לא ניתן לזהות את המכשיר הנוכחי")
            return false
        }
        if (showBusy) {
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = state.phoneBindingFlow.copy(
                        isBusy = true,
                        errorMessage = null
                    )
                )
            }
        }
        return try {
            val response = profileRepository.getPhoneBindingStatus(requestId, deviceId)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackError))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור מצב הבקשה")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackError)
            }

            // The previous status is read before applyPhoneBindingStatus overwrites it, so
            // statusChanged compares old with new. Example: FLASH_CALL_PENDING to
            // EMAIL_CONFIRMATION_PENDING triggers one list reload; later polls that stay at
            // EMAIL_CONFIRMATION_PENDING do not.
            val previousStatus = _uiState.value.phoneBindingFlow.status.orEmpty().uppercase(Locale.US)
            applyPhoneBindingStatus(body)
            val status = body.status.orEmpty().uppercase(Locale.US)
            val statusChanged = status != previousStatus
            val isTerminal = status in TERMINAL_PHONE_BINDING_STATUSES
            val needsMyPhonesRefresh = statusChanged && status in setOf(
                "EMAIL_CONFIRMATION_PENDING",
                "TRANSFER_REQUIRED",
                "FINAL_DEVICE_CONFIRMATION_PENDING"
            )
            if (needsMyPhonesRefresh) {
                // restartStatusPolling is false because this often runs inside the polling job,
                // and restarting would cancel the poll that is running it.
                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            }

            if (isTerminal) {
                // A terminal status drops the saved Flash Call record for this request, with the
                // status named in the log reason.
                clearPendingPhoneBindingFlashCallState(
                    requestId = requestId,
                    reason = "status_${status}"
                )
                when (status) {
                    "COMPLETED" -> {
                        // After COMPLETED the list is reloaded with polling restart allowed, which
                        // starts a new poll only if another non-terminal request for this device
                        // is still pending.
                        loadMyPhonesInternal(showLoading = false)
                    }
                }
            }

            !isTerminal
        } catch (error: Exception) {
            // A user-started refresh shows the error. A background poll only logs it and clears
            // isPollingStatus, so it fails without surfacing a message.
            if (showBusy) {
                updatePhoneBindingError(error.message ?: fallbackError)
            } else {
                Log.w("ProfileViewModel", "Phone binding status polling failed request=$requestId: ${error.message}")
                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            isPollingStatus = false
                        )
                    )
                }
            }
            false
        }
    }

    /**
     * Copies a status response into phoneBindingFlow. When the status is FLASH_CALL_PENDING with
     * complete details, it also saves them to preferences again. Each such save recomputes the
     * 20-second client window from now, but a running poll keeps the deadline it computed at its
     * start.
     */
    private fun applyPhoneBindingStatus(
        body: PhoneBindingStatusResponse,
    ) {
        val normalizedStatus = body.status.orEmpty().uppercase(Locale.US)
        // The message comes from phoneBindingStatusMessage: the server message if non-blank,
        // otherwise a fixed text per status.
        val message = phoneBindingStatusMessage(
            status = normalizedStatus,
            serverMessage = body.message,
            failureReason = body.failure_reason,
        )
        if (normalizedStatus == "FLASH_CALL_PENDING") {
            val verificationRequestId = body.phone_verification_request_id?.trim().orEmpty()
            val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)
            val nonce = body.flash_call_nonce?.trim().orEmpty()
            if (
                verificationRequestId.isNotBlank()
                && gatewayPhoneNumber.isNotBlank()
                && nonce.isNotBlank()
            ) {
                savePendingPhoneBindingFlashCallState(
                    bindingRequestId = body.request_id.orEmpty(),
                    phoneVerificationRequestId = verificationRequestId,
                    phoneNumber = normalizePhoneForServer(body.phone_number),
                    gatewayPhoneNumber = gatewayPhoneNumber,
                    deviceId = body.device_id?.takeIf { it.isNotBlank() } ?: currentDeviceId(),
                    nonce = nonce,
                    expiresAt = body.flash_call_expires_at.orEmpty(),
                )
            }
        }
        // Blank or missing identity fields keep their previous values. The Flash Call fields and
        // the flags are always overwritten, with null included. Polling stays on until the status
        // reaches COMPLETED, CANCELLED, EXPIRED or FAILED, and unknown or empty statuses count as non-terminal.
        _uiState.update { current ->
            current.copy(
                phoneBindingFlow = current.phoneBindingFlow.copy(
                    requestId = body.request_id?.takeIf { it.isNotBlank() } ?: current.phoneBindingFlow.requestId,
                    actionType = body.action_type?.takeIf { it.isNotBlank() } ?: current.phoneBindingFlow.actionType,
                    deviceId = body.device_id?.takeIf { it.isNotBlank() } ?: current.phoneBindingFlow.deviceId,
                    phoneNumber = normalizePhoneForServer(body.phone_number ?: current.phoneBindingFlow.phoneNumber),
                    status = body.status ?: current.phoneBindingFlow.status,
                    nextStep = body.next_step,
                    targetDeviceDescription = body.target_device_description?.takeIf { it.isNotBlank() }
                        ?: current.phoneBindingFlow.targetDeviceDescription,
                    sourceBindingId = body.source_binding_id?.takeIf { it.isNotBlank() } ?: current.phoneBindingFlow.sourceBindingId,
                    sourceDeviceId = body.source_device_id?.takeIf { it.isNotBlank() } ?: current.phoneBindingFlow.sourceDeviceId,
                    sourceDeviceDescription = body.source_device_description?.takeIf { it.isNotBlank() }
                        ?: current.phoneBindingFlow.sourceDeviceDescription,
                    sourceDeviceApprovedAt = body.source_device_approved_at
                        ?: current.phoneBindingFlow.sourceDeviceApprovedAt,
                    sourceDeviceUnavailable = body.source_device_unavailable,
                    accountReauthenticatedAt = body.account_reauthenticated_at
                        ?: current.phoneBindingFlow.accountReauthenticatedAt,
                    phoneVerificationRequestId = body.phone_verification_request_id,
                    gatewayPhoneNumber = body.gateway_phone_number,
                    flashCallNonce = body.flash_call_nonce,
                    flashCallExpiresAt = body.flash_call_expires_at,
                    message = message,
                    finalSignaturePayload = body.final_signature_payload,
                    canRetryFlashCall = body.can_retry_flash_call,
                    flashCallRetryInProgress = false,
                    canRefreshSourceDeviceApprovalChallenge = body.can_refresh_source_device_approval_challenge,
                    canUseSourceDeviceUnavailable = body.can_use_source_unavailable_flow,
                    canRefreshFinalChallenge = body.can_refresh_final_challenge,
                    canCancel = body.can_cancel,
                    cancelInProgress = false,
                    isPollingStatus = !TERMINAL_PHONE_BINDING_STATUSES.contains(normalizedStatus),
                    isBusy = false,
                    errorMessage = null,
                ),
            )
        }
    }

    /**
     * Starts the status poll for a request, replacing any earlier one. Each round waits, refreshes
     * the status without busy UI, and stops on a terminal status, a failed refresh, the Flash Call
     * deadline, cancellation or 200 rounds. At 3 seconds per round, that cap is about 10 minutes
     * of polling outside the Flash Call step.
     */
    private fun startPhoneBindingStatusPolling(requestId: String) {
        val currentRequestId = requestId.trim()
        if (currentRequestId.isBlank()) {
            return
        }
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = viewModelScope.launch {
            // The flow's request id is set to the polled one, and the final update below relies on
            // it to recognize its own request.
            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        requestId = currentRequestId,
                        isPollingStatus = true,
                    ),
                )
            }
            // Computed once per loop as the earliest of the flow's expiry, the saved preference
            // deadline and a 20-second fallback.
            val deadlineAtMs = resolvePhoneBindingFlashCallDeadlineAtMs(currentRequestId)
            var deadlineReached = false
            var attempt = 0
            // A pending Flash Call is checked every second until its deadline, other statuses every 3 seconds.
            while (isActive && attempt < 200) {
                val normalizedStatus = _uiState.value.phoneBindingFlow.status.orEmpty().uppercase(Locale.US)
                // Example: with 400 ms left before the deadline, the wait is 400 ms, so the
                // refresh lands at the deadline and the check after it ends the loop.
                val pollingDelayMs = if (normalizedStatus == "FLASH_CALL_PENDING") {
                    val remainingMs = deadlineAtMs - System.currentTimeMillis()
                    // If the deadline has already passed, the saved record is cleared without
                    // another refresh.
                    if (remainingMs <= 0L) {
                        Log.w(
                            "ProfileViewModel",
                            "Stopping phone-binding Flash Call polling after 20-second window request=$currentRequestId",
                        )
                        clearPendingPhoneBindingFlashCallState(
                            requestId = currentRequestId,
                            reason = "flash_call_timeout",
                        )
                        break
                    }
                    minOf(1000L, remainingMs)
                } else {
                    3000L
                }
                // delay is cancellable, so cancelling the job during a wait ends the loop without
                // a further refresh. That also skips the final isPollingStatus update below.
                delay(pollingDelayMs)
                attempt++
                val shouldContinue = refreshPhoneBindingStatusInternal(
                    requestId = currentRequestId,
                    showBusy = false,
                )
                // refreshPhoneBindingStatusInternal returns false both for a terminal status and
                // for any failed refresh, so one network error ends background polling.
                if (!shouldContinue) {
                    break
                }
                // A call still pending once the deadline passes is treated as timed out, and the
                // record is cleared below.
                if (
                    _uiState.value.phoneBindingFlow.status.orEmpty().uppercase(Locale.US) == "FLASH_CALL_PENDING"
                    && System.currentTimeMillis() >= deadlineAtMs
                ) {
                    deadlineReached = true
                    break
                }
            }
            if (deadlineReached) {
                Log.w(
                    "ProfileViewModel",
                    "Phone-binding Flash Call remained pending at deadline request=$currentRequestId",
                )
                clearPendingPhoneBindingFlashCallState(
                    requestId = currentRequestId,
                    reason = "flash_call_timeout",
                )
            }
            // Only the run that owns the current request clears isPollingStatus. If a newer request id took
            // over the flow, its polling flag is left as it is.
            _uiState.update { current ->
                if (current.phoneBindingFlow.requestId?.trim() != currentRequestId) {
                    current
                } else {
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            isPollingStatus = false,
                        ),
                    )
                }
            }
        }
    }

    // Signs the server's final challenge on this device and confirms the phone binding.
    fun confirmFinalPhoneBinding(requestId: String?) {
        // The request id comes from the argument or the flow, and the device id from the flow or
        // this device. If either is missing, the method stops before any request.
        val cleanRequestId = requestId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: _uiState.value.phoneBindingFlow.requestId?.trim().orEmpty()

        val deviceId = _uiState.value.phoneBindingFlow.deviceId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentDeviceId()

        if (cleanRequestId.isBlank() || deviceId.isBlank()) {
            updatePhoneBindingError("בקשת האישור הסופי אינה זמינה")
            return
        }

        viewModelScope.launch {
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = state.phoneBindingFlow.copy(
                        isConfirmingFinalDevice = true,
                        message = "מבצע אישור סופי מהמכשיר",
                        errorMessage = null
                    )
                )
            }

            try {
                // The payload may already be in the flow, from a status response, from the path
                // without the source device, or from a pending request. var lets a freshly
                // requested challenge replace a blank one.
                var signaturePayload = _uiState.value.phoneBindingFlow.finalSignaturePayload
                    ?.trim()
                    .orEmpty()

                // Request a fresh challenge only when no payload is cached.
                if (signaturePayload.isBlank()) {
                    val challengeResponse = profileRepository.createPhoneBindingFinalChallenge(
                        requestId = cleanRequestId,
                        deviceId = deviceId
                    )

                    if (!challengeResponse.isSuccessful) {
                        throw Exception(responseErrorMessage(challengeResponse, "לא ניתן לפתוח את שלב האישור. נסה שוב"))
                    }

                    val challengeBody = challengeResponse.body()
                        ?: throw Exception("לא ניתן לפתוח את שלב האישור. נסה שוב")

                    if (!challengeBody.success) {
                        throw Exception(challengeBody.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן לפתוח את שלב האישור. נסה שוב")
                    }

                    signaturePayload = challengeBody.signature_payload.orEmpty().trim()
                }

                if (signaturePayload.isBlank()) {
                    throw Exception("לא ניתן להשלים את האישור. נסה שוב")
                }

                CryptoManager.generateKeyPairIfNeeded()
                val signatureBase64 = CryptoManager.signData(signaturePayload)

                val confirmResponse = profileRepository.confirmPhoneBindingFinalDevice(
                    requestId = cleanRequestId,
                    deviceId = deviceId,
                    signatureBase64 = signatureBase64
                )

                if (!confirmResponse.isSuccessful) {
                    throw Exception(responseErrorMessage(confirmResponse, "האישור הסופי של המספר נכשל"))
                }

                val confirmBody = confirmResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה לאחר האישור הסופי")

                if (!confirmBody.success) {
                    throw Exception(confirmBody.message?.takeIf { it.isNotBlank() }
                        ?: "האישור הסופי של המספר נכשל")
                }

                // After success, the saved Flash Call record is cleared and the poll stopped, so a
                // late poll cannot overwrite the completed flow.
                clearPendingPhoneBindingFlashCallState(cleanRequestId, "completed")
                phoneBindingStatusPollingJob?.cancel()
                phoneBindingStatusPollingJob = null

                _uiState.update { state ->
                    val phoneNumber = confirmBody.phone_number?.takeIf { it.isNotBlank() }
                        ?: state.phoneBindingFlow.phoneNumber
                    // Transfer or add wording is chosen from the flow, and the number is shown
                    // through displayPhoneForUser.
                    val message = if (state.phoneBindingFlow.isTransfer()) {
                        "המספר ${displayPhoneForUser(phoneNumber)} הועבר לטלפון הזה"
                    } else {
                        "המספר ${displayPhoneForUser(phoneNumber)} נוסף לטלפון הזה"
                    }
                    // Every step view flag is turned off, and the same message is also copied to
                    // the screen-level infoMessage.
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            status = confirmBody.status ?: "COMPLETED",
                            nextStep = confirmBody.next_step,
                            showFlashCallInstructions = false,
                            showVerificationView = false,
                            showFinalDeviceView = false,
                            showNextStepView = false,
                            isConfirmingFinalDevice = false,
                            isTransferPending = false,
                            message = message,
                            errorMessage = null
                        ),
                        infoMessage = message
                    )
                }

                loadMyPhonesInternal(showLoading = false)
            } catch (e: Exception) {
                updatePhoneBindingError(e.message ?: "האישור הסופי של המספר נכשל")
            }
        }
    }

    /**
     * Cancels a binding request on the server and removes it locally. The device id is taken from
     * the pending list, then from the flow if it shows this request, then from this device.
     */
    fun cancelPhoneBinding(
        requestId: String?,
        onSuccess: ((String) -> Unit)? = null
    ) {
        val currentState = _uiState.value
        val normalizedRequestId = requestId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentState.phoneBindingFlow.requestId
                .orEmpty()
                .trim()

        val resolvedDeviceId = currentState.pendingPhoneBindings
            .firstOrNull { binding ->
                binding.requestId == normalizedRequestId
            }
            ?.deviceId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentState.phoneBindingFlow
                .takeIf { flow ->
                    flow.requestId?.trim() == normalizedRequestId
                }
                ?.deviceId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: currentDeviceId()

        if (normalizedRequestId.isBlank() || resolvedDeviceId.isBlank()) {
            updatePhoneBindingError(
                "בקשת הוספת המספר אינה זמינה למחיקה"
            )
            return
        }

        // Polling is stopped before the request so it cannot reapply the status while the cancel
        // is in flight. It is cancelled again after success in case a poll started meanwhile.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        viewModelScope.launch {
            try {
                _uiState.update { current ->
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            isCancelling = true,
                            isSubmitting = false,
                            message = "מוחק את בקשת הוספת המספר",
                            errorMessage = null
                        )
                    )
                }

                val response = profileRepository.cancelPhoneBinding(
                    requestId = normalizedRequestId,
                    deviceId = resolvedDeviceId,
                    reason = "CANCELLED_BY_USER"
                )

                // Every failure here uses the same fixed message; the server's error body and
                // message are not shown.
                if (!response.isSuccessful) {
                    throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )
                }

                val body = response.body()
                    ?: throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )

                if (!body.success) {
                    throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )
                }

                clearPendingPhoneBindingFlashCallState(
                    requestId = normalizedRequestId,
                    reason = "cancelled"
                )

                phoneBindingStatusPollingJob?.cancel()
                phoneBindingStatusPollingJob = null

                // The request is removed from the local list at once, and the flow is reset only
                // if it shows the cancelled request. onSuccess then runs with the request id,
                // before the list reload.
                _uiState.update { current ->
                    val cancelledCurrentFlow =
                        current.phoneBindingFlow.requestId
                            ?.trim() == normalizedRequestId

                    val pendingWithoutCancelledBinding =
                        current.pendingPhoneBindings.filterNot { binding ->
                            binding.requestId == normalizedRequestId
                        }

                    current.copy(
                        pendingPhoneBindings = pendingWithoutCancelledBinding,
                        phoneBindingFlow = if (cancelledCurrentFlow) {
                            PhoneBindingFlowUiState()
                        } else {
                            current.phoneBindingFlow
                        },
                        phoneBindingStatusMessage = "הבקשה נמחקה"
                    )
                }

                onSuccess?.invoke(normalizedRequestId)

                loadMyPhonesInternal(
                    showLoading = false
                )
            } catch (throwable: Exception) {
                updatePhoneBindingError(
                    throwable.message ?: "לא ניתן למחוק את הבקשה. נסה שוב"
                )
            }
        }
    }

    /**
     * Removes a bound number through performPhoneBindingManagementAction with the REMOVE_V2
     * signature version. The lambda parameters id, contextId and deviceId receive, by position,
     * the device id, timestamp and signature passed by that helper. They go to the repository
     * after the trimmed binding id, followed by a fixed reason code.
     */
    fun removePhoneBinding(
        bindingId: String,
        phoneNumber: String
    ) {
        performPhoneBindingManagementAction(
            bindingId = bindingId,
            phoneNumber = phoneNumber,
            signatureVersion = "PHONE_BINDING_REMOVE_V2",
            progressMessage = "מסיר את מספר הטלפון מהמכשיר",
            fallbackError = "הסרת מספר הטלפון נכשלה"
        ) { id, contextId, deviceId ->
            val response = profileRepository.removePhoneBinding(
                bindingId.trim(),
                id,
                contextId,
                deviceId,
                "REMOVED_BY_USER"
            )
            val fallbackMessage = "הסרת מספר הטלפון נכשלה"
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackMessage))
            }
            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בעת הסרת המספר")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
            }
            body.message?.takeIf { it.isNotBlank() } ?: "מספר הטלפון הוסר מהמכשיר"
        }
    }

    /**
     * Marks a bound number as primary, signing with the SET_PRIMARY_V1 version. The lambda returns
     * the success message shown in bindingActionMessage.
     */
    fun setPrimaryPhoneBinding(bindingId: String, phoneNumber: String) {
        performPhoneBindingManagementAction(
            bindingId = bindingId,
            phoneNumber = phoneNumber,
            signatureVersion = "PHONE_BINDING_SET_PRIMARY_V1",
            progressMessage = "מגדיר את מספר הטלפון כמספר הראשי",
            fallbackError = "הגדרת המספר הראשי נכשלה",
        ) { deviceId, timestamp, signature ->
            val cleanBindingId = bindingId.trim()
            val response = profileRepository.setPrimaryPhoneBinding(
                bindingId = cleanBindingId,
                deviceId = deviceId,
                timestamp = timestamp,
                signature = signature,
            )

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "הגדרת המספר הראשי נכשלה"))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בעת הגדרת המספר הראשי")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "הגדרת המספר הראשי נכשלה")
            }

            body.message?.takeIf { it.isNotBlank() } ?: "מספר הטלפון הוגדר כמספר הראשי"
        }
    }

    /**
     * Shared path for signed management actions. It checks the inputs, builds a colon-joined
     * payload, signs it with this device's key, and runs the action with the device id, timestamp
     * and signature. It then shows the action's message and reloads the list; errors go to
     * bindingActionErrorMessage.
     */
    private fun performPhoneBindingManagementAction(
        bindingId: String,
        phoneNumber: String,
        signatureVersion: String,
        includeDeviceIdInSignature: Boolean = true,
        progressMessage: String,
        fallbackError: String,
        action: suspend (deviceId: String, timestamp: String, signature: String) -> String,
    ) {
        val cleanBindingId = bindingId.trim()
        val cleanPhoneNumber = normalizePhoneForServer(phoneNumber)
        val deviceId = currentDeviceId()
        // The user id comes from the loaded profile, or from authStorage's trusted user id when
        // the profile is not loaded or has a blank id.
        val userId = _uiState.value.profile?.id?.trim().orEmpty()
            .ifBlank { authStorage.getTrustedUserId()?.trim().orEmpty() }

        // All four values must be non-blank. The check runs before launching, so nothing is marked
        // as loading when it fails.
        if (cleanBindingId.isBlank() || cleanPhoneNumber.isBlank() || deviceId.isBlank() || userId.isBlank()) {
            _uiState.update { it.copy(bindingActionErrorMessage = "חסרים פרטים לביצוע הפעולה") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBindingActionLoading = true,
                    bindingActionMessage = progressMessage,
                    bindingActionErrorMessage = null,
                )
            }

            try {
                // Milliseconds as a decimal string. The same string is both signed and passed to
                // the action, so the request carries the exact value inside the signature. Example
                // payload: PHONE_BINDING_SET_PRIMARY_V1:b1:u1:d1:+972501234567:<millis>.
                val timestamp = System.currentTimeMillis().toString()
                // Signed payload: version:bindingId:userId[:deviceId]:phone:timestamp
                val parts = buildList {
                    add(signatureVersion)
                    add(cleanBindingId)
                    add(userId)
                    if (includeDeviceIdInSignature) add(deviceId)
                    add(cleanPhoneNumber)
                    add(timestamp)
                }
                val payload = parts.joinToString(":")

                CryptoManager.generateKeyPairIfNeeded()
                val signature = CryptoManager.signData(payload)
                val message = action(deviceId, timestamp, signature)

                _uiState.update {
                    it.copy(
                        isBindingActionLoading = false,
                        bindingActionMessage = message,
                        bindingActionErrorMessage = null,
                    )
                }
                // The list reload keeps the default polling restart.
                loadMyPhonesInternal(false)
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isBindingActionLoading = false,
                        bindingActionMessage = null,
                        bindingActionErrorMessage = e.message ?: fallbackError,
                    )
                }
            }
        }
    }

    /**
     * Loads impostor-alert contacts and the server's maximum count. isImpostorAlertContactsLoaded
     * becomes true on failure as well as on success, and isLoading is cleared in both branches.
     */
    fun loadImpostorAlertContacts() {
        viewModelScope.launch {
            _uiState.update { it.copy(isImpostorAlertSettingsLoading = true, impostorAlertContactsError = null) }

            try {
                val response = profileRepository.getImpostorAlertContacts()

                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "טעינת אנשי הקשר להתראה נכשלה"))
                }

                val body = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה")

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsMax = body.max_contacts,
                        isImpostorAlertContactsLoaded = true,
                        isImpostorAlertSettingsLoading = false,
                        impostorAlertContactsError = null,
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        isImpostorAlertSettingsLoading = false,
                        isImpostorAlertContactsLoaded = true,
                        impostorAlertContactsError = e.message ?: "טעינת אנשי הקשר להתראה נכשלה",
                    )
                }
            }
        }
    }

    fun createImpostorAlertContact(contactName: String, phoneNumber: String) {
        mutateImpostorAlertContact(
            fallbackError = "\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4",
            successMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05d5\u05e1\u05e3 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4 \u05dc\u05e8\u05e9\u05d9\u05de\u05ea \u05d0\u05e0\u05e9\u05d9 \u05d4\u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7 \u05e2\u05dc \u05e9\u05d9\u05d7\u05d5\u05ea \u05d4\u05ea\u05d7\u05d6\u05d5\u05ea."
        ) {
            profileRepository.createImpostorAlertContact(contactName, phoneNumber)
        }
    }

    fun updateImpostorAlertContact(id: String, contactName: String, phoneNumber: String) {
        mutateImpostorAlertContact(
            fallbackError = "\u05e2\u05d3\u05db\u05d5\u05df \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc",
            successMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e2\u05d5\u05d3\u05db\u05df \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4."
        ) {
            profileRepository.updateImpostorAlertContact(id, contactName, phoneNumber)
        }
    }

    // Runs a contact change, then reloads the contact list into the state.
    private fun mutateImpostorAlertContact(
        fallbackError: String,
        successMessage: String,
        action: suspend () -> retrofit2.Response<*>
    ) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isImpostorAlertContactsSaving = true,
                    impostorAlertContactsMessage = null,
                    impostorAlertContactsError = null
                )
            }
            try {
                // Only isSuccessful of the change response is read and its body is ignored; the
                // list is then reloaded to show the result. If the change succeeds but the reload
                // fails, the reload's own fallback message is shown and the previous list stays.
                val response = action()
                if (!response.isSuccessful) throw Exception(responseErrorMessage(response, fallbackError))
                val refreshed = profileRepository.getImpostorAlertContacts()
                if (!refreshed.isSuccessful) {
                    throw Exception(responseErrorMessage(refreshed, "\u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05d0\u05da \u05e8\u05e2\u05e0\u05d5\u05df \u05d4\u05e8\u05e9\u05d9\u05de\u05d4 \u05e0\u05db\u05e9\u05dc"))
                }
                val body = refreshed.body() ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4")
                _uiState.update {
                    it.copy(
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsMax = body.max_contacts,
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsMessage = successMessage,
                        impostorAlertContactsError = null
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsError = error.message ?: fallbackError
                    )
                }
            }
        }
    }

    /**
     * Delete follows the same pattern as mutateImpostorAlertContact, inlined with its own
     * messages: delete, reload the list, then replace the contacts and the maximum.
     */
    fun deleteImpostorAlertContact(id: String) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isImpostorAlertContactsSaving = true,
                    impostorAlertContactsMessage = null,
                    impostorAlertContactsError = null
                )
            }
            try {
                val response = profileRepository.deleteImpostorAlertContact(id)
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "\u05de\u05d7\u05d9\u05e7\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4"))
                }
                val refreshed = profileRepository.getImpostorAlertContacts()
                if (!refreshed.isSuccessful) {
                    throw Exception(responseErrorMessage(refreshed, "\u05d4\u05de\u05d7\u05d9\u05e7\u05d4 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05d0\u05da \u05e8\u05e2\u05e0\u05d5\u05df \u05d4\u05e8\u05e9\u05d9\u05de\u05d4 \u05e0\u05db\u05e9\u05dc"))
                }
                val body = refreshed.body() ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4")
                _uiState.update {
                    it.copy(
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsMax = body.max_contacts,
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05d4\u05d5\u05e1\u05e8 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4 \u05de\u05e8\u05e9\u05d9\u05de\u05ea \u05d0\u05e0\u05e9\u05d9 \u05d4\u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7.",
                        impostorAlertContactsError = null
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsError = error.message ?: "\u05de\u05d7\u05d9\u05e7\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4"
                    )
                }
            }
        }
    }

    fun clearImpostorAlertContactsMessage() {
        _uiState.update { it.copy(impostorAlertContactsMessage = null, impostorAlertContactsError = null) }
    }

    /**
     * Creates a trusted contact and reloads the whole list. Failures use the shared errorMessage,
     * and a successful reload with no body shows an empty list.
     */
    fun addTrustedContact(
        contactName: String,
        phoneNumber: String,
        verificationRequired: Boolean
    ) {
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isSaving = true,
                    errorMessage = null
                )
            }

            try {
                val createResponse = profileRepository.createTrustedContact(
                    contactName,
                    phoneNumber,
                    verificationRequired
                )

                if (!createResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            createResponse,
                            "הוספת איש הקשר נכשלה"
                        )
                    )
                }

                val loadResponse = profileRepository.getTrustedContacts()

                if (!loadResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            loadResponse,
                            "טעינת אנשי הקשר נכשלה"
                        )
                    )
                }

                _uiState.update {
                    it.copy(
                        isSaving = false,
                        trustedContacts = loadResponse.body().orEmpty(),
                        errorMessage = null
                    )
                }
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        isSaving = false,
                        errorMessage = e.message ?: "הוספת איש הקשר נכשלה"
                    )
                }
            }
        }
    }

    fun clearError() {
        _uiState.update { currentState ->
            currentState.copy(errorMessage = null)
        }
    }

    fun clearMyPhonesError() {
        _uiState.update { currentState ->
            currentState.copy(myPhonesError = null)
        }
    }

    fun clearMyPhoneDescriptionSaveMessage() {
        _uiState.update { currentState ->
            currentState.copy(myPhoneDescriptionSaveMessage = null)
        }
    }

    fun clearPhoneBindingMessage() {
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    message = null
                )
            )
        }
    }

    fun clearPhoneBindingError() {
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    errorMessage = null
                )
            )
        }
    }

    fun clearPhoneBindingManagementMessage() {
        _uiState.update { currentState ->
            currentState.copy(bindingActionMessage = null)
        }
    }

    /**
     * Stops polling and returns the flow to its default state. The saved Flash Call record in
     * preferences is left as it is.
     */
    fun resetPhoneBindingFlow() {
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        _uiState.update { currentState ->
            currentState.copy(phoneBindingFlow = PhoneBindingFlowUiState())
        }
    }

    /**
     * Called by every phone binding failure path. Because the poll is cancelled here, a failed
     * user action or a failed user-requested refresh also ends background polling.
     */
    private fun updatePhoneBindingError(
        message: String?
    ) {
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        // Stops any in-progress work and replaces the info message with the error.
        _uiState.update { currentState ->
            currentState.copy(
                phoneBindingFlow = currentState.phoneBindingFlow.copy(
                    isBusy = false,
                    isPollingStatus = false,
                    isConfirmingDevice = false,
                    isConfirmingFinalDevice = false,
                    isCancelling = false,
                    message = null,
                    errorMessage = message
                )
            )
        }
    }

    /**
     * Turns a journal DTO into display data, trimming each string and treating blank as missing.
     * The event time falls back through occurred_at, call_started_at, red_detected_at,
     * session_created_at and detected_at. The start time uses call_started_at or
     * session_created_at, and the detection time uses red_detected_at or detected_at.
     */
    private fun SuspiciousCallJournalEventDto.toSuspiciousCallJournalUiModel(): SuspiciousCallJournalEventUiModel {
        val safeSuspiciousSide = suspicious_side.trim().uppercase(Locale.US)
        val safeOccurredAt = occurred_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: call_started_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: red_detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: session_created_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        val safeCallStartedAt = call_started_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: session_created_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        val safeRedDetectedAt = red_detected_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        // reason_label is non-null in the DTO. When it trims to blank, the raw reason code is used
        // as the label.
        val safeReasonLabel = reason_label
            .trim()
            .takeIf { it.isNotBlank() }
            ?: reason
        val safeEventType = event_type
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "IMPERSONATION_SUSPECTED"
        val safeEventTypeLabel = event_type_label
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: safeReasonLabel
        // Details are trimmed, blanks are dropped, and at most four are kept. If none are left,
        // one line is shown: the summary, or the reason label when there is no summary.
        val safeDetails = details
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(4)
        val safeSummary = summary
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        val displayDetails = if (safeDetails.isNotEmpty()) {
            safeDetails
        } else {
            listOf(
                safeSummary ?: safeReasonLabel
            )
        }
        // Summary falls back to the displayed details joined by spaces, so it is never null.
        val displaySummary = safeSummary
            ?: displayDetails.joinToString(separator = " ")
        // A server-supplied source is upper-cased. Without one, the source is CALL_STARTED when a
        // start time was found and RED_DETECTED otherwise, which picks the label shown for the
        // event time.
        val safeOccurredAtSource = occurred_at_source
            ?.trim()
            ?.uppercase(Locale.US)
            ?: if (safeCallStartedAt != null) {
                "CALL_STARTED"
            } else {
                "RED_DETECTED"
            }
        // Source event types are trimmed, blanks removed and duplicates dropped in first-seen
        // order.
        val safeSourceEventTypes = source_event_types
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        return SuspiciousCallJournalEventUiModel(
            id = journal_event_id,
            sessionId = session_id,
            source = source,
            occurredAt = safeOccurredAt,
            occurredAtDisplay = formatSuspiciousCallTimestamp(safeOccurredAt),
            occurredAtSource = safeOccurredAtSource,
            occurredAtSourceLabel = suspiciousCallOccurredAtSourceLabel(safeOccurredAtSource),

            callStartedAt = safeCallStartedAt,
            callStartedAtDisplay = safeCallStartedAt?.let(::formatSuspiciousCallTimestamp),

            redDetectedAt = safeRedDetectedAt,
            redDetectedAtDisplay = safeRedDetectedAt?.let(::formatSuspiciousCallTimestamp),

            eventType = safeEventType,
            eventTypeLabel = safeEventTypeLabel,
            heartbeatFailureCount = heartbeat_failure_count.coerceAtLeast(0),
            startedVerifiedGreen = started_verified_green,
            details = displayDetails,
            summary = displaySummary,
            sourceEventTypes = safeSourceEventTypes,
            viewerRole = viewer_role,
            suspiciousSide = safeSuspiciousSide,
            suspiciousSideLabel = suspiciousSideLabel(safeSuspiciousSide),
            callerSuspicious = caller_suspicious,
            receiverSuspicious = receiver_suspicious,
            rawReason = reason,
            reasonLabel = safeReasonLabel,
            rawSessionStatus = session_status,
            rawAuthenticationState = authentication_state,
            correlationStatus = correlation_status,
            caller = caller.toSuspiciousCallPartyUiModel(),
            receiver = receiver.toSuspiciousCallPartyUiModel(),
            suspiciousDevice = suspicious_device?.toSuspiciousCallDeviceUiModel()
        )
    }

    /**
     * Unknown sources, including an empty string from a blank server value, get the generic label.
     */
    private fun suspiciousCallOccurredAtSourceLabel(source: String): String {
        return when (source.uppercase(Locale.US)) {
            "CALL_STARTED" -> "תחילת השיחה"
            "RED_DETECTED" -> "זיהוי האירוע האדום"
            else -> "מועד האירוע"
        }
    }

    /**
     * A missing number is replaced by a fixed placeholder, so share and export text never show an
     * empty caller or receiver. Blank names and anchor numbers become null.
     */
    private fun SuspiciousCallPartyDto.toSuspiciousCallPartyUiModel(): SuspiciousCallPartyUiModel {
        val safePhoneNumber = phone_number
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "מספר לא ידוע"

        return SuspiciousCallPartyUiModel(
            phoneNumber = safePhoneNumber,
            contactName = contact_name
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            trustAnchorPhoneNumber = trust_anchor_phone_number
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            isRelatedNumber = is_related_number,
            device = device?.toSuspiciousCallDeviceUiModel()
        )
    }

    /**
     * Each field is trimmed, and blank values become null.
     */
    private fun SuspiciousCallDeviceDto.toSuspiciousCallDeviceUiModel(): SuspiciousCallDeviceUiModel {
        return SuspiciousCallDeviceUiModel(
            databaseId = database_id
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            deviceId = device_id
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            description = description
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            model = model
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * The mapper already upper-cases the side; it is upper-cased again here so any casing maps to
     * the same label.
     */
    private fun suspiciousSideLabel(side: String): String {
        return when (side.uppercase(Locale.US)) {
            "CALLER" -> "חשד להתחזות בצד המתקשר"
            "RECEIVER" -> "חשד להתחזות בצד מקבל השיחה"
            "BOTH" -> "חשד להתחזות בשני צדי השיחה"
            else -> "חשד להתחזות בשיחה"
        }
    }

    /**
     * Returns " (name)" for a non-blank name and an empty string otherwise, so the result can be
     * appended directly after a number.
     */
    private fun contactNameSuffix(contactName: String?): String {
        val safeName = contactName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return ""

        return " ($safeName)"
    }

    /**
     * Parses the value with parseServerTimestampMillis and formats it as dd/MM/yyyy HH:mm in
     * Asia/Jerusalem time. A result of 0 or less means unparsed, and the trimmed raw text is shown
     * instead, or a fixed placeholder when blank. A new SimpleDateFormat is created per call
     * because instances of that class are not thread-safe.
     */
    private fun formatSuspiciousCallTimestamp(value: String?): String {
        val millis = parseServerTimestampMillis(value)

        if (millis <= 0L) {
            return value
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "מועד לא ידוע"
        }

        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("he", "IL"))
        formatter.timeZone = TimeZone.getTimeZone("Asia/Jerusalem")

        return formatter.format(millis)
    }

    /**
     * Maps a phone log event; each nested list goes through the matching toPhoneLogUiModel
     * overload.
     */
    private fun toPhoneLogUiModel(dto: PhoneLogEventDto): PhoneLogEventUiModel {
        // Timestamps are trimmed and blank becomes null. The started and completed displays
        // therefore stay null when absent, while occurredAtDisplay falls back to a placeholder.
        val occurredAt = dto.occurred_at?.trim()?.ifBlank { null }
        val startedAt = dto.started_at?.trim()?.ifBlank { null }
        val completedAt = dto.completed_at?.trim()?.ifBlank { null }
        // Summary falls back from description to summary to the event type label; the last step is
        // trimmed but not blank-checked, so all three blank yields an empty string. The same value
        // is also passed as description.
        val descriptionAtRequest = dto.description?.trim()?.ifBlank { null }
            ?: dto.summary.trim().ifBlank { null }
            ?: dto.event_type_label.trim()
        val currentDescription = dto.device_name?.trim()?.ifBlank { null }
        val targetDeviceLabel = dto.device_id?.trim()?.ifBlank { null }
        // The primary number is normalized and dropped when it normalizes to empty. Related
        // numbers are normalized, blanks removed, the primary removed and duplicates dropped; a
        // null list stays null.
        val normalizedPrimaryPhone = dto.primary_phone_number
            ?.let(::normalizePhoneForServer)
            ?.takeIf { it.isNotBlank() }
        val normalizedRelatedPhones = dto.related_phone_numbers
            ?.mapNotNull { normalizePhoneForServer(it).takeIf(String::isNotBlank) }
            ?.filterNot { it == normalizedPrimaryPhone }
            ?.distinct()

        // The event type label falls back to the raw event type, and the status label to the raw
        // status. Status and tone are upper-cased with Locale.US.
        return PhoneLogEventUiModel(
            id = dto.event_id.trim(),
            eventType = dto.event_type.trim(),
            eventTypeLabel = dto.event_type_label.trim().ifBlank { dto.event_type.trim() },
            summary = descriptionAtRequest,
            deviceName = currentDescription,
            deviceId = targetDeviceLabel,
            primaryPhoneNumber = normalizedPrimaryPhone,
            relatedPhoneNumbers = normalizedRelatedPhones,
            historicalSnapshotComplete = dto.historical_snapshot_complete,
            occurredAt = occurredAt,
            occurredAtDisplay = formatPhoneLogTimestamp(occurredAt),
            description = descriptionAtRequest,
            startedAt = startedAt,
            startedAtDisplay = startedAt?.let(::formatPhoneLogTimestamp),
            completedAt = completedAt,
            completedAtDisplay = completedAt?.let(::formatPhoneLogTimestamp),
            status = dto.status.trim().uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.trim() },
            statusTone = dto.status_tone.trim().uppercase(java.util.Locale.US),
            isTerminal = dto.is_terminal,
            isSuccessful = dto.is_successful,
            devices = dto.devices.map(::toPhoneLogUiModel),
            phones = dto.phones.map(::toPhoneLogUiModel),
            details = dto.details.map(::toPhoneLogUiModel),
            source = dto.source.trim(),
        )
    }

    /**
     * Device entry: labels fall back to raw codes, optional texts become null when blank, and
     * status is upper-cased.
     */
    private fun toPhoneLogUiModel(dto: PhoneLogDeviceDto): PhoneLogDeviceUiModel {
        return PhoneLogDeviceUiModel(
            role = dto.role.trim(),
            roleLabel = dto.role_label.trim().ifBlank { dto.role.trim() },
            displayNameAtEvent = dto.description_at_event?.trim()?.ifBlank { null },
            currentDisplayName = dto.current_description?.trim()?.ifBlank { null },
            model = dto.model?.trim()?.ifBlank { null },
            status = dto.status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.orEmpty().trim() },
            statusReason = dto.status_reason?.trim()?.ifBlank { null },
            phones = dto.phones.map(::toPhoneLogUiModel),
        )
    }

    /**
     * The number falls back from its normalized form to the trimmed raw text, then to a fixed
     * placeholder, so it is never blank. Example: "050 1234567" gives "+972501234567", while "abc"
     * normalizes to empty and is kept as "abc".
     */
    private fun toPhoneLogUiModel(dto: PhoneLogPhoneDto): PhoneLogPhoneUiModel {
        val normalizedNumber = normalizePhoneForServer(dto.number).ifBlank { dto.number.trim().ifBlank { "מספר לא ידוע" } }
        return PhoneLogPhoneUiModel(
            number = normalizedNumber,
            status = dto.status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            statusLabel = dto.status_label.trim().ifBlank { dto.status.orEmpty().trim() },
            bindingStatus = dto.binding_status?.trim()?.ifBlank { null }?.uppercase(java.util.Locale.US),
            bindingStatusLabel = dto.binding_status_label?.trim()?.ifBlank { null },
            statusReason = dto.status_reason?.trim()?.ifBlank { null },
            isVerified = dto.is_verified,
            isPrimary = dto.is_primary,
        )
    }

    /**
     * The label falls back to the trimmed key, which may itself be empty. The value direction
     * defaults to RTL when the server sends a blank one.
     */
    private fun toPhoneLogUiModel(dto: PhoneLogDetailDto): PhoneLogDetailUiModel {
        val normalizedKey = dto.key.trim()
        val label = dto.label.trim().ifBlank { normalizedKey.takeIf { it.isNotBlank() } ?: dto.key.trim() }
        val rawValue = dto.value.trim()
        return PhoneLogDetailUiModel(
            key = normalizedKey,
            label = label,
            value = rawValue,
            valueDirection = dto.value_direction.trim().uppercase(java.util.Locale.US).ifBlank { "RTL" },
        )
    }

    /**
     * Same formatting as formatSuspiciousCallTimestamp. Null, blank and unparseable values fall
     * back to the raw text or the placeholder.
     */
    private fun formatPhoneLogTimestamp(raw: String?): String {
        val millis = parseServerTimestampMillis(raw)
        if (millis <= 0L) return raw.orEmpty().trim().ifBlank { "מועד לא ידוע" }
        val formatter = java.text.SimpleDateFormat("dd/MM/yyyy HH:mm", java.util.Locale("he", "IL"))
        formatter.timeZone = java.util.TimeZone.getTimeZone("Asia/Jerusalem")
        return formatter.format(millis)
    }

    /**
     * Copies the pending request field by field, without trimming or normalizing. Callers
     * upper-case the status and normalize numbers where they compare them.
     */
    private fun toUiModel(dto: PhoneBindingPendingRequestDto): PhoneBindingPendingUiModel {
        return PhoneBindingPendingUiModel(
            requestId = dto.request_id,
            actionType = dto.action_type,
            requestSource = dto.request_source,
            status = dto.status,
            phoneNumber = dto.phone_number,
            deviceId = dto.device_id,
            targetDeviceDescription = dto.target_device_description,
            bindingId = dto.binding_id,
            sourceBindingId = dto.source_binding_id,
            sourceDeviceId = dto.source_device_id,
            sourceDeviceDescription = dto.source_device_description,
            sourceDeviceApprovedAt = dto.source_device_approved_at,
            sourceDeviceUnavailable = dto.source_device_unavailable,
            accountReauthenticatedAt = dto.account_reauthenticated_at,
            phoneVerificationRequestId = dto.phone_verification_request_id,
            gatewayPhoneNumber = dto.gateway_phone_number,
            flashCallNonce = dto.flash_call_nonce,
            flashCallExpiresAt = dto.flash_call_expires_at,
            initialSignaturePayload = dto.initial_signature_payload,
            sourceDeviceApprovalSignaturePayload = dto.source_device_approval_signature_payload,
            sourceDeviceRejectionSignaturePayload = dto.source_device_rejection_signature_payload,
            finalSignaturePayload = dto.final_signature_payload,
            actionAndroidNotificationDue = dto.action_android_notification_due,
            reminderIntervalHours = dto.reminder_interval_hours,
            canRetryFlashCall = dto.can_retry_flash_call,
            canResendEmail = dto.can_resend_email,
            canRefreshSourceDeviceApprovalChallenge = dto.can_refresh_source_device_approval_challenge,
            canUseSourceDeviceUnavailable = dto.can_use_source_device_unavailable,
            canRefreshFinalChallenge = dto.can_refresh_final_challenge,
            canCancel = dto.can_cancel,
            nextStep = dto.next_step,
            failureCode = dto.failure_code,
            failureReason = dto.failure_reason,
        )
    }

    /**
     * Fields not listed here, such as isPollingStatus and the step view flags, keep their current
     * values. isRequestResumeAvailable is true only for a non-terminal status other than
     * ACTION_REQUIRED. The message is the fixed status text, because no server message is passed.
     */
    private fun PhoneBindingFlowUiState.fromPendingRequest(request: PhoneBindingPendingUiModel): PhoneBindingFlowUiState {
        // Status is upper-cased with Locale.US only for the comparisons and message lookup below;
        // status keeps the server's original casing.
        val normalizedStatus = request.status.uppercase(java.util.Locale.US)
        return copy(
            requestId = request.requestId,
            actionType = request.actionType,
            requestSource = request.requestSource,
            deviceId = request.deviceId,
            phoneNumber = normalizePhoneForServer(request.phoneNumber),
            status = request.status,
            nextStep = request.nextStep,
            targetDeviceDescription = request.targetDeviceDescription,
            sourceBindingId = request.sourceBindingId,
            sourceDeviceId = request.sourceDeviceId,
            sourceDeviceDescription = request.sourceDeviceDescription,
            sourceDeviceApprovedAt = request.sourceDeviceApprovedAt,
            sourceDeviceUnavailable = request.sourceDeviceUnavailable,
            accountReauthenticatedAt = request.accountReauthenticatedAt,
            phoneVerificationRequestId = request.phoneVerificationRequestId,
            gatewayPhoneNumber = request.gatewayPhoneNumber,
            flashCallNonce = request.flashCallNonce,
            flashCallExpiresAt = request.flashCallExpiresAt,
            sourceDeviceApprovalSignaturePayload = request.sourceDeviceApprovalSignaturePayload,
            sourceDeviceRejectionSignaturePayload = request.sourceDeviceRejectionSignaturePayload,
            finalSignaturePayload = request.finalSignaturePayload,
            canRetryFlashCall = request.canRetryFlashCall,
            canResendEmail = request.canResendEmail,
            canRefreshSourceDeviceApprovalChallenge = request.canRefreshSourceDeviceApprovalChallenge,
            canUseSourceDeviceUnavailable = request.canUseSourceDeviceUnavailable,
            canRefreshFinalChallenge = request.canRefreshFinalChallenge,
            canCancel = request.canCancel,
            isBusy = false,
            isRequestResumeAvailable = normalizedStatus !in TERMINAL_PHONE_BINDING_STATUSES && normalizedStatus != "ACTION_REQUIRED",
            message = phoneBindingStatusMessage(
                status = normalizedStatus,
                serverMessage = null,
                failureReason = request.failureReason,
            ),
            errorMessage = null,
        )
    }

    /**
     * Saves the pending request's Flash Call details only when it is FLASH_CALL_PENDING with a
     * non-blank verification id, gateway number and nonce. Any missing value leaves preferences
     * untouched.
     */
    private fun restoreFlashCallStateIfAvailable(
        request: PhoneBindingPendingUiModel
    ) {
        val status = request.status.uppercase(Locale.US)

        if (status != "FLASH_CALL_PENDING") return

        val verificationRequestId = request.phoneVerificationRequestId ?: return
        val gatewayPhoneNumber = request.gatewayPhoneNumber ?: return
        val nonce = request.flashCallNonce ?: return

        if (verificationRequestId.isBlank() || gatewayPhoneNumber.isBlank() || nonce.isBlank()) return

        savePendingPhoneBindingFlashCallState(
            bindingRequestId = request.requestId,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = request.phoneNumber,
            gatewayPhoneNumber = gatewayPhoneNumber,
            deviceId = request.deviceId,
            nonce = nonce,
            expiresAt = request.flashCallExpiresAt.orEmpty()
        )
    }

    /**
     * Stores one Flash Call record in the phone_verification_state preferences. Because the keys
     * are fixed, a new save replaces any earlier request's record. apply writes to disk
     * asynchronously, but later reads through the same SharedPreferences see the new values at
     * once.
     */
    private fun savePendingPhoneBindingFlashCallState(
        bindingRequestId: String,
        phoneVerificationRequestId: String,
        phoneNumber: String,
        gatewayPhoneNumber: String,
        deviceId: String,
        nonce: String,
        expiresAt: String
    ) {
        // The server deadline is used only when it is earlier than the local 20-second window.
        val clientDeadline = System.currentTimeMillis() + 20_000L
        // Example: a server expiry 60 seconds away against the 20-second client window gives 20
        // seconds, and a server expiry 5 seconds away gives 5 seconds. An unparseable expiry
        // parses as 0, so the client window is used.
        val serverDeadline = parseServerTimestampMillis(expiresAt)
            .takeIf { it > 0L }
        val effectiveDeadline = serverDeadline
            ?.let { minOf(it, clientDeadline) }
            ?: clientDeadline

        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)

        prefs.edit()
            .putString("request_id", phoneVerificationRequestId.trim())
            .putString("binding_request_id", bindingRequestId.trim())
            .putString("verification_context", "PHONE_BINDING_ADD")
            .putString("phone_number", normalizePhoneForServer(phoneNumber))
            .putString("gateway_phone_number", normalizePhoneForServer(gatewayPhoneNumber))
            .putString("device_id", deviceId.trim())
            .putString("nonce", nonce.trim())
            .putLong("expires_at_ms", effectiveDeadline)
            .remove("confirming_request_id")
            .apply()

        Log.i(
            TAG,
            "Saved phone-binding Flash Call state bindingRequest=$bindingRequestId " +
                "verificationRequest=$phoneVerificationRequestId"
        )
    }

    /**
     * Picks the earliest positive deadline among three values: the flow's expiry (only if the flow
     * shows this request), the saved record's deadline (only if it belongs to this request), and
     * now plus 20 seconds. The result is never later than 20 seconds from the call. Example: flow
     * expiry in 15 s and saved deadline in 12 s gives 12 s.
     */
    private fun resolvePhoneBindingFlashCallDeadlineAtMs(
        requestId: String
    ): Long {
        val normalizedRequestId = requestId.trim()
        val fallbackDeadline = System.currentTimeMillis() + 20_000L

        val phoneBindingFlow = _uiState.value.phoneBindingFlow
        val stateDeadline = if (phoneBindingFlow.requestId?.trim() == normalizedRequestId) {
            parseServerTimestampMillis(phoneBindingFlow.flashCallExpiresAt)
        } else {
            0L
        }

        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)
        val storedDeadline = if (
            prefs.getString("binding_request_id", null).orEmpty().trim() == normalizedRequestId
        ) {
            prefs.getLong("expires_at_ms", 0L)
        } else {
            0L
        }

        return listOf(stateDeadline, storedDeadline, fallbackDeadline)
            .filter { it > 0L }
            .minOrNull() ?: fallbackDeadline
    }

    /**
     * Clears the whole preferences file when it holds no binding request id or holds this one; a
     * record for another request is kept. clear removes every key in the file, not only the Flash
     * Call keys.
     */
    private fun clearPendingPhoneBindingFlashCallState(
        requestId: String,
        reason: String
    ) {
        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)
        val storedRequestId = prefs.getString("binding_request_id", null).orEmpty().trim()

        if (storedRequestId.isBlank() || storedRequestId == requestId.trim()) {
            prefs.edit().clear().apply()
            Log.i(
                TAG,
                "Cleared phone-binding Flash Call state request=$requestId reason=$reason"
            )
        }
    }

    /**
     * Returns an empty string when the id cannot be obtained. Several callers check for a blank id
     * and stop with an error.
     */
    private fun currentDeviceId(): String {
        return try {
            DeviceIdentityProvider.getOrCreateDeviceId(appContext).trim()
        } catch (error: Exception) {
            Log.e(TAG, "Unable to resolve current device id", error)
            ""
        }
    }

    /**
     * Keeps digits and plus signs, then builds a plus-prefixed form. A leading plus keeps the
     * digits as they are, 972... gets a plus, a leading 0 is replaced by +972, and anything else
     * gets a plus. Examples: "050-1234567" and "972501234567" both give "+972501234567"; "0" alone
     * gives "+0"; input with no digits or plus gives an empty string.
     */
    private fun normalizePhoneForServer(phone: String?): String {
        val raw = phone.orEmpty().trim()
        var cleaned = raw.replace(Regex("[^0-9+]"), "")
        if (cleaned.isBlank()) return ""

        val hasPlus = cleaned.startsWith("+")
        val digits = cleaned.filter { it.isDigit() }

        return when {
            hasPlus -> "+$digits"
            digits.startsWith("972") -> "+$digits"
            digits.startsWith("0") && digits.length > 1 -> "+972" + digits.substring(1)
            else -> "+$digits"
        }
    }

    /**
     * Israeli mobile numbers are shown in local form, so "+972501234567" becomes "0501234567". Any
     * other value is shown as the trimmed input, not the normalized one.
     */
    private fun displayPhoneForUser(phone: String?): String {
        val normalized = normalizePhoneForServer(phone)
        return if (Regex("^\\+9725\\d{8}$").matches(normalized)) {
            "0" + normalized.removePrefix("+972")
        } else {
            phone.orEmpty().trim()
        }
    }

    /**
     * Expects an already normalized number: +9725 followed by exactly eight digits, 13 characters
     * in all.
     */
    private fun isValidIsraeliMobileNumber(phone: String): Boolean {
        return Regex("^\\+9725\\d{8}$").matches(phone)
    }

    /**
     * Returns epoch milliseconds, or 0 when the value is blank or unparseable, and callers treat 0
     * or less as unknown. Example: "1234567890" is below 10^10 and becomes 1234567890000, while
     * "1234567890000" is kept as milliseconds.
     */
    private fun parseServerTimestampMillis(value: String?): Long {
        val raw = value.orEmpty().trim()
        if (raw.isBlank()) return 0L

        // Numeric values below 10^10 are treated as epoch seconds.
        raw.toLongOrNull()?.let { epoch ->
            return if (epoch < 10_000_000_000L) epoch * 1000L else epoch
        }

        // Both patterns use X for the zone, so the text needs Z or a numeric offset. Parsing is
        // strict, with UTC as the default zone. Text without a zone designator matches neither
        // pattern and yields 0.
        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX"
        )

        formats.forEach { pattern ->
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                formatter.isLenient = false
                val date: Date? = formatter.parse(raw)
                if (date != null) return date.time
            } catch (_: Exception) {
            }
        }

        return 0L
    }

    /**
     * Trims the text and drops a single trailing period; text ending in three dots or an ellipsis
     * is kept. Examples: "Failed." gives "Failed", "Loading..." is unchanged, and blank or null
     * gives null.
     */
    private fun normalizeUserFacingMessage(message: String?): String? {
        val clean = message?.trim() ?: return null
        if (clean.isBlank()) return null
        return if (!clean.endsWith("...") && !clean.endsWith("…")) {
            clean.removeSuffix(".").trimEnd()
        } else {
            clean
        }
    }

    /**
     * Builds a user message from a failed response. Known error codes map to fixed messages first,
     * even when the body also has a message. Next come the body's message, then details, then the
     * fallback with the code in parentheses. A non-JSON body of at most 240 characters is appended
     * to the fallback; otherwise the result is the fallback with the HTTP code, such as
     * "<fallback> (HTTP 500)".
     */
    private fun responseErrorMessage(response: Response<*>, fallback: String): String {
        val body = try {
            // An OkHttp error body can be consumed only once, so it is read a single time here. A
            // read failure counts as an empty body.
            response.errorBody()?.string().orEmpty().trim()
        } catch (_: Exception) {
            ""
        }

        if (body.isNotBlank()) {
            try {
                val json = JSONObject(body)
                val message = json.optString("message").trim()
                val details = json.optString("details").trim()
                val code = json.optString("code").trim()

                when (code) {
                    "PHONE_NUMBER_BELONGS_TO_ANOTHER_USER" ->
                        return "מספר טלפון זה משויך למשתמש אחר ולא ניתן להוסיף אותו"

                    "PHONE_ALREADY_BOUND_TO_DEVICE" ->
                        return "מספר טלפון זה כבר משויך למכשיר הנוכחי"

                    "PHONE_NUMBER_BOUND_TO_ANOTHER_ACTIVE_DEVICE" ->
                        return "מספר טלפון זה משויך לטלפון אחר בחשבונך. יש להמשיך בתהליך העברת המספר"
                }

                if (message.isNotBlank()) {
                    return normalizeUserFacingMessage(message) ?: fallback
                }

                if (details.isNotBlank()) {
                    return normalizeUserFacingMessage(details) ?: fallback
                }

                // A JSON body with only a code gives "<fallback> (CODE)". A JSON body with none of
                // the three fields falls through to the HTTP code line.
                if (code.isNotBlank()) {
                    return "$fallback ($code)"
                }
            } catch (_: Exception) {
                if (body.length <= 240) return "$fallback $body"
            }
        }

        return normalizeUserFacingMessage("$fallback (HTTP ${response.code()})") ?: fallback
    }

    /**
     * A non-blank server message wins after trimming and period removal. Otherwise a fixed text is
     * picked by upper-cased status, and FAILED and unknown statuses show the failure reason when
     * one exists.
     */
    private fun phoneBindingStatusMessage(
        status: String,
        serverMessage: String?,
        failureReason: String?
    ): String {
        val cleanServerMessage = normalizeUserFacingMessage(serverMessage)
        if (cleanServerMessage != null) return cleanServerMessage

        return when (status.uppercase(Locale.US)) {
            "COMPLETED" -> "מספר הטלפון נוסף ואומת בהצלחה"
            "FAILED" -> failureReason?.takeIf { it.isNotBlank() } ?: "תהליך הוספת המספר נכשל"
            "CANCELLED" -> "הבקשה נמחקה"
            "EXPIRED" -> "תוקף בקשת הוספת המספר פג"
            "DEVICE_CHALLENGE_ISSUED" -> "בודק שהפעולה מתבצעת מהטלפון שלך"
            "EMAIL_CONFIRMATION_PENDING" -> "שיחת האימות אושרה. נדרש אישור סופי מתוך האפליקציה"
            "ACTION_REQUIRED" -> "זוהה מספר שאינו משויך לטלפון זה. נדרשת פעולה כדי להוסיף או להעביר אותו"
            "FLASH_CALL_PENDING" -> "ממתין לשיחת האימות הקצרה. אין צורך לענות לשיחה"
            "TRANSFER_REQUIRED" -> "המספר אומת וממתין לאישור מהטלפון הקודם, או לאישור נוסף אם אין אליו גישה"
            "FINAL_DEVICE_CONFIRMATION_PENDING" -> "נדרש אישור נוסף מהטלפון כדי להשלים את הפעולה"
            else -> failureReason?.takeIf { it.isNotBlank() } ?: "תהליך הוספת המספר נמצא בבדיקה"
        }
    }

    /**
     * viewModelScope is cancelled when the view model is cleared, which stops the job anyway; the
     * explicit cancel also resets the field to null.
     */
    override fun onCleared() {
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null
        super.onCleared()
    }
}
