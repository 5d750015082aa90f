package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.session.AuthStorage
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * 20000 ms is a 20 s flash-call window, polled every 1000 ms (about 20 polls).
         */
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
        /**
         * Together with the 3000 ms interval, this caps status polling at 200 × 3 s = 600 s (10
         * minutes).
         */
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

    private var phoneBindingStatusPollingJob: Job? = null

    /**
     * The application context outlives any Activity, so the ViewModel can hold it without leaking
     * a screen.
     */
    private val appContext: Context = application.applicationContext
    private val profileRepository = ProfileRepository(application)
    private val authStorage = AuthStorage(application)

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    fun loadProfileData() {
        viewModelScope.launch {
            // Clears the previous error before loading, so a stale message doesn't stay visible
            // during a retry.
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }

            try {
                // coroutineScope waits for both async calls, and a failure in either cancels the
                // other and is rethrown here, so it reaches the catch below.
                coroutineScope {
                    val userProfileDeferred = async { profileRepository.getUserProfile() }
                    val myPhonesDeferred = async { profileRepository.getMyPhones() }
                    val userProfile = userProfileDeferred.await()

                    // Prefers the phone marked primary and falls back to the first phone in the
                    // list. The result is null when the profile has no phones.
                    val currentPhoneNumber = userProfile.phones
                        .firstOrNull { it.isPrimary }
                        ?.phoneNumber
                        ?: userProfile.phones.firstOrNull()?.phoneNumber

                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            userId = userProfile.userId,
                            displayName = userProfile.email,
                            currentPhone = currentPhoneNumber,
                            currentPhoneCount = userProfile.phones.size,
                            errorMessage = null
                        )
                    }

                    // Passes showLoading = false because isLoading was just cleared. The phone
                    // list and suspicious-call refreshes run one after another, after the profile
                    // fields are shown.
                    loadMyPhonesInternal(showLoading = false)
                    loadSuspiciousCallsInternal(showLoading = false)
                }
            } catch (e: Exception) {
                // Any exception from the profile or phone loads ends loading. A fixed message is
                // used when the exception has none.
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
     * Public entry point that shows the loading indicator, unlike the silent refresh inside
     * loadProfileData.
     */
    fun loadMyPhones() {
        viewModelScope.launch {
            loadMyPhonesInternal(true)
        }
    }

}
