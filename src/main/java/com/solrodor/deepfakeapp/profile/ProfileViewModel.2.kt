package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.ui.MyPhoneDeviceUiModel
import com.solrodor.deepfakeapp.ui.MyPhoneNumberUiModel
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepository = ProfileRepository(application)
    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    /**
     * The error body can be read only once, so this is the only place that consumes it. Any text
     * before the first '{' is skipped so JSON with a prefix still parses. A body with no '{', or
     * one that fails to parse, is returned raw. The fallback is used only when the body is null,
     * blank or unreadable, or when the JSON has none of the four keys.
     */
    private fun responseErrorMessage(response: Response<*>, fallback: String): String {
        val raw = try { response.errorBody()?.string() } catch (_: Exception) { null }
        if (raw.isNullOrBlank()) return fallback
        return try {
            val jsonStart = raw.indexOf('{')
            if (jsonStart < 0) return raw
            val json = JSONObject(raw.substring(jsonStart))
            // The key order sets the priority: details, then error, then message, then detail.
            // Blank values are skipped.
            listOf(
                json.optString("details").takeIf { it.isNotBlank() },
                json.optString("error").takeIf { it.isNotBlank() },
                json.optString("message").takeIf { it.isNotBlank() },
                json.optString("detail").takeIf { it.isNotBlank() }
            ).firstOrNull { !it.isNullOrBlank() } ?: fallback
        } catch (_: Exception) { raw }
    }

    /**
     * Every failure, whether HTTP, an empty body or success=false, is thrown and caught below, so
     * it always ends up in profileError and clears isProfileLoading.
     */
    private suspend fun loadMyPhonesInternal(showLoading: Boolean, restartStatusPolling: Boolean = true) {
        if (showLoading) {
            _uiState.update { it.copy(isProfileLoading = true, profileError = null, profileMessage = null) }
        }

        try {
            val response = profileRepository.getMyPhones()
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת המכשירים ומספרי הטלפון נכשלה"))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור המכשירים ומספרי הטלפון")
            if (!body.success) {
                throw Exception(body.details?.takeIf { it.isNotBlank() } ?: body.error?.takeIf { it.isNotBlank() } ?: "טעינת המכשירים ומספרי הטלפון נכשלה")
            }

            val pendingRequests = body.pending_requests.map { it.toUiModel() }
            // Only requests whose uppercased status is outside the terminal set are matched to
            // phone numbers.
            val activeRequests = pendingRequests.filter { it.status.uppercase(Locale.US) !in TERMINAL_PHONE_BINDING_STATUSES }

            val devices = body.devices.map { device ->
                MyPhoneDeviceUiModel(
                    deviceId = device.device_id,
                    androidId = device.android_id,
                    model = device.model,
                    description = device.description,
                    status = device.status,
                    statusReason = device.status_reason,
                    phoneNumbers = device.phone_numbers.map { phone ->
                        val phoneBindingId = phone.binding_id?.trim()?.takeIf { it.isNotBlank() }
                        // Both sides go through normalizePhoneForServer, so the same number in
                        // different formats still matches a pending request.
                        val normalizedPhone = normalizePhoneForServer(phone.phone_number)
                        // Prefer a match by binding id, then fall back to the phone number.
                        val relatedRequest = activeRequests.firstOrNull { pending ->
                            pending.deviceId == device.device_id &&
                                !phoneBindingId.isNullOrBlank() && pending.bindingId?.trim() == phoneBindingId
                        } ?: activeRequests.firstOrNull { pending ->
                            pending.deviceId == device.device_id &&
                                normalizePhoneForServer(pending.phoneNumber) == normalizedPhone
                        }

                        // The binding id, after trimming, is used as the id when it is present.
                        // Otherwise phone.id is used.
                        MyPhoneNumberUiModel(
                            id = phoneBindingId ?: phone.id,
                            phoneNumber = phone.phone_number,
                            isPrimary = phone.is_primary,
                            status = phone.status,
                            canRemove = phone.can_remove,
                            actionRequired = phone.action_required,
                            onboardingRequestId = relatedRequest
                                ?.takeIf { it.status.uppercase(Locale.US) in setOf("EMAIL_CONFIRMATION_PENDING", "FINAL_DEVICE_CONFIRMATION_PENDING") }
                                ?.requestId
                        )
                    }
                )
            }

            val currentDeviceId = currentDeviceId()
            val activePendingForCurrentDevice = pendingRequests.firstOrNull { request ->
                request.deviceId == currentDeviceId && request.status.uppercase(Locale.US) !in TERMINAL_PHONE_BINDING_STATUSES
            }

            // The binding flow is rebuilt from the server's pending request only when no request
            // is in progress or the same request is already shown, so a different request held in
            // memory is never replaced.
            _uiState.update { state ->
                val restoredFlow = if (activePendingForCurrentDevice != null && (state.phoneBindingFlow.requestId.isNullOrBlank() || state.phoneBindingFlow.requestId == activePendingForCurrentDevice.requestId)) {
                    state.phoneBindingFlow.fromPendingRequest(activePendingForCurrentDevice)
                } else {
                    state.phoneBindingFlow
                }

                state.copy(
                    isProfileLoading = false,
                    profileError = null,
                    devices = devices,
                    pendingRequests = pendingRequests,
                    phoneBindingFlow = restoredFlow
                )
            }

            // This runs after the state update, so the restored flow already carries the pending
            // request before flash-call state is restored and status polling starts.
            if (activePendingForCurrentDevice != null) {
                restoreFlashCallStateIfAvailable(activePendingForCurrentDevice)
                if (restartStatusPolling) {
                    val activeUppercase = activePendingForCurrentDevice.status.uppercase(Locale.US)
                    // If it's already in ACTION_REQUIRED, do NOT start polling.
                    if (activeUppercase != "ACTION_REQUIRED") {
                        startPhoneBindingStatusPolling(activePendingForCurrentDevice.requestId)
                    }
                }
            }
        } catch (e: Exception) {
            // This keeps the devices and requests already loaded and only sets the error and
            // clears the loading flag.
            _uiState.update {
                it.copy(
                    profileError = e.message ?: "טעינת המכשירים ומספרי הטלפון נכשלה",
                    isProfileLoading = false
                )
            }
        }
    }

    fun loadSuspiciousCallJournal() {
        val current = _uiState.value
        // A second load is ignored while either a first-page load or an append is running. This
        // prevents overlapping page requests.
        if (current.isSuspiciousCallJournalLoading || current.isSuspiciousCallJournalLoadingMore) return
        viewModelScope.launch { loadSuspiciousCallJournalPage(page = 1, append = false) }
    }

    fun refreshSuspiciousCallJournal() {
        loadSuspiciousCallJournal()
    }

    fun loadMoreSuspiciousCallJournal() {
        val current = _uiState.value
        if (current.isSuspiciousCallJournalLoading || current.isSuspiciousCallJournalLoadingMore || !current.suspiciousCallJournalHasMore) return
        // The result is at least 1, so a stored page of 0 or less still asks for page 1.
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

    fun moveToPreviousSuspiciousCallJournalEvent() {
        _uiState.update { state ->
            val previousIndex = (state.suspiciousCallJournalCurrentIndex - 1).coerceAtLeast(0)
            state.copy(
                suspiciousCallJournalCurrentIndex = previousIndex
            )
        }
    }

    companion object {
        private val TERMINAL_PHONE_BINDING_STATUSES = emptySet<String>()
    }
}
