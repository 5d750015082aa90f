package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "DEVICE_ADDITION"

        private const val POLL_INTERVAL_MS = 3_000L
        /**
         * Slower interval used for the security wait phase, one minute versus three seconds for
         * normal polling.
         */
        private const val SECURITY_WAIT_POLL_INTERVAL_MS = 60_000L
        private const val MAX_POLLING_FAILURES = 3
        /**
         * 86,400,000 ms is 24 hours, the fallback lifetime for a request.
         */
        private const val REQUEST_FALLBACK_TTL_MS = 86_400_000L

        private const val FLASH_CALL_POLL_INTERVAL_MS = 1_000L
        /**
         * The flash-call window is 20 seconds, matching the timeout stated in the failure message
         * below.
         */
        private const val FLASH_CALL_VERIFICATION_WINDOW_MS = 20_000L
        private const val FLASH_CALL_VERIFICATION_FAILURE_MESSAGE =
            "לא הצלחנו להשלים את אימות מספר הטלפון בתוך 20 שניות. ייתכן שהמספר אינו נכון, שהטלפון אינו זמין לאימות או שקיימת תקלה בשיחת האימות. אנא בדוק את המספר ונסה שוב"

        private const val REQUEST_TYPE_DEVICE_ADDITION = "DEVICE_ADDITION"
        private const val REQUEST_TYPE_DEVICE_REPLACEMENT = "DEVICE_REPLACEMENT"

        private const val STATUS_EMAIL_CONFIRMATION_PENDING = "EMAIL_CONFIRMATION_PENDING"
        private const val STATUS_PHONE_VERIFICATION_PENDING = "PHONE_VERIFICATION_PENDING"
        private const val STATUS_DEVICE_CHALLENGE_ISSUED = "DEVICE_CHALLENGE_ISSUED"
        private const val STATUS_EXISTING_DEVICE_APPROVAL_PENDING = "EXISTING_DEVICE_APPROVAL_PENDING"
        private const val STATUS_EXISTING_DEVICE_APPROVED = "EXISTING_DEVICE_APPROVED"
        private const val STATUS_REPLACEMENT_OLD_DEVICE_APPROVAL_PENDING = "OLD_DEVICE_APPROVAL_PENDING"
        private const val STATUS_REPLACEMENT_OLD_DEVICE_APPROVED = "OLD_DEVICE_APPROVED"
        private const val STATUS_REPLACEMENT_NEW_DEVICE_CHALLENGE_ISSUED = "NEW_DEVICE_CHALLENGE_ISSUED"
        private const val STATUS_FINAL_DEVICE_CONFIRMATION_PENDING = "FINAL_DEVICE_CONFIRMATION_PENDING"
        private const val STATUS_PHONE_VERIFIED = "PHONE_VERIFIED"
        private const val STATUS_COMPLETED = "COMPLETED"
        private const val STATUS_CANCELLED = "CANCELLED"
        private const val STATUS_EXPIRED = "EXPIRED"
        private const val STATUS_FAILED = "FAILED"
        private const val PHONE_VERIFICATION_CONTEXT_DEVICE_REPLACEMENT = "DEVICE_REPLACEMENT"

        private const val DEVICE_FLOW_RESULT_CHANNEL_ID = "verifro_device_flow_result_v1"
        private const val DEVICE_FLOW_RESULT_NOTIFICATION_ID = 93102

        private const val PREFS_NAME = "device_addition_state"
        private const val PHONE_VERIFICATION_PREFS_NAME = "phone_verification_state"

        private const val KEY_REQUEST_ID = "request_id"
        private const val KEY_REQUEST_TOKEN = "request_token"
        private const val KEY_REQUEST_EXPIRES_AT = "request_expires_at"
        private const val KEY_REQUEST_EXPIRES_AT_MS = "request_expires_at_ms"
        private const val KEY_WORKFLOW_TYPE = "workflow_type"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_EMAIL = "email"
        private const val KEY_FULL_NAME = "full_name"
        private const val KEY_PHONE_NUMBER = "phone_number"
        private const val KEY_REMEMBER_ME = "remember_me"
        private const val KEY_DEVICE_ID = "device_id"
        private const val KEY_DEVICE_DESCRIPTION = "device_description"
        private const val KEY_DEVICE_REPLACEMENT_REQUEST_ID = "device_replacement_request_id"
        private const val KEY_DEVICE_REPLACEMENT_TOKEN = "device_replacement_token"
        private const val KEY_REPLACEMENT_REASON = "replacement_reason"
        private const val KEY_REPLACEMENT_REASON_DETAILS = "replacement_reason_details"
        private const val KEY_HAS_OLD_DEVICE_AVAILABILITY = "has_old_device_availability"
        private const val KEY_OLD_DEVICE_AVAILABLE = "old_device_available"
        private const val KEY_SOURCE_DEVICE_ID = "source_device_id"
        private const val KEY_SOURCE_DEVICE_EXTERNAL_ID = "source_device_external_id"
        private const val KEY_SOURCE_DEVICE_DESCRIPTION = "source_device_description"

        /**
         * These keys live in a separate preferences file, so reusing names from the request keys
         * does not collide.
         */
        private const val KEY_PHONE_VERIFICATION_REQUEST_ID = "request_id"
        private const val KEY_PHONE_VERIFICATION_PHONE_NUMBER = "phone_number"
        private const val KEY_PHONE_VERIFICATION_CONTEXT = "verification_context"
        private const val KEY_PHONE_VERIFICATION_GATEWAY_PHONE_NUMBER = "gateway_phone_number"
        private const val KEY_PHONE_VERIFICATION_EXPIRES_AT_MS = "expires_at_ms"
        private const val KEY_PHONE_VERIFICATION_DEVICE_ID = "device_id"
        private const val KEY_PHONE_VERIFICATION_NONCE = "nonce"
    }

    private val appContext: Context = application.applicationContext
    private val api = ApiClient.getApiService(application)
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    val uiState: StateFlow<DeviceAdditionUiState> = _uiState.asStateFlow()

    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null
    private var consecutivePollingFailures = 0
    // Local deadline for the flash-call phone verification.
    private var flashCallDeadlineAtMs: Long? = null
    private var flashCallVerificationRequestId: String? = null
    /**
     * Remembers a flash-call request that already timed out, so that it can be told apart from the
     * one currently tracked.
     */
    private var timedOutFlashCallVerificationRequestId: String? = null

    init {
        restorePendingRequestIfAvailable()
    }

    fun hasPendingRequest(): Boolean {
        // A lock counts as pending only when it also carries a non-blank request id; a bare lock
        // without an id does not.
        val hasLockedReenrollment =
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) &&
                !RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext)
                    .isNullOrBlank()
        // The persisted request is checked only when there is no such lock.
        return hasLockedReenrollment || readPersistedRequest() != null
    }

    fun hasActiveReenrollmentLock(): Boolean =
        RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)

    fun resumeLockedReenrollment(requestId: String? = null) {
        val trimmedRequestId = requestId?.trim().orEmpty()
        // An explicit id wins; a blank or null argument falls back to the id stored with the
        // reenrollment lock. The trim is repeated because the stored id may carry whitespace.
        val resolvedRequestId = trimmedRequestId.ifBlank {
            RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext).orEmpty()
        }.trim()

        // Only an explicitly supplied request id marks the lock.
        if (trimmedRequestId.isNotBlank()) {
            RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, trimmedRequestId)
        }

        // Nothing resumes unless the lock is set and some id resolved, so a call with no argument
        // and no stored id is a no-op.
        if (!RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || resolvedRequestId.isBlank()) return

        val persisted = readPersistedRequest()
        // A persisted request is reused only when it is a reenrollment for the same resolved id;
        // otherwise the locked request is restored by id, replacing whatever other request was
        // persisted.
        if (persisted?.workflowType == "REENROLLMENT" && persisted.requestId == resolvedRequestId) {
            restorePendingRequestIfAvailable()
            return
        }

        restoreLockedReenrollmentRequest(resolvedRequestId)
    }

    fun begin(entryContext: DeviceAdditionEntryContext) {
        val pendingReenrollmentRequestId = RestoreReenrollmentManager
            .pendingDeviceReenrollmentRequestId(appContext)
            .orEmpty()
            .trim()

        // A locked reenrollment with a stored id takes priority over any persisted request and
        // over the entry context, which is ignored on this path.
        if (
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) &&
            pendingReenrollmentRequestId.isNotBlank()
        ) {
            resumeLockedReenrollment(pendingReenrollmentRequestId)
            return
        }

        // A persisted request is resumed instead of starting a new flow.
        val persisted = readPersistedRequest()
        if (persisted != null) {
            val currentState = _uiState.value
            // State is rebuilt from storage only when the in-memory request differs, so an already
            // restored request keeps its polling and stage untouched.
            if (currentState.requestId != persisted.requestId) {
                restorePendingRequestIfAvailable()
            }

            // Only the entry context, status message and resume flag change here; the stage and
            // request fields come from the restore above.
            _uiState.update { state ->
                state.copy(
                    entryContext = entryContext,
                    statusMessage = when (persisted.workflowType) {
                        "REENROLLMENT" -> "נמצאה בקשת הפעלה מחדש פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                        "REPLACEMENT" -> "נמצאה בקשת החלפת מכשיר פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                        else -> "נמצאה בקשת הוספת מכשיר פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                    },
                    resumedPendingRequest = true
                )
            }
            return
        }

        // Jobs from an earlier flow are cancelled before the state is replaced, so a late poll or
        // finalization cannot write into the fresh action-selection state.
        pollingJob?.cancel()
        finalizationJob?.cancel()

        // An entry context with no actions falls back to the defaults, and the stored context
        // carries the resolved list so the UI and the preferred-action check see the same actions.
        val actions = entryContext.actions.ifEmpty { defaultActions() }

        _uiState.value = DeviceAdditionUiState(
            entryContext = entryContext.copy(actions = actions),
            stage = DeviceAdditionStage.ACTION_SELECTION,
            statusMessage = entryContext.message
        )

        // The preferred action is auto-selected only when it matches an available action code,
        // ignoring case and surrounding spaces; an unknown or blank code leaves the user on action
        // selection.
        entryContext.preferredAction
            ?.trim()
            ?.takeIf { preferred -> actions.any { it.code.equals(preferred, ignoreCase = true) } }
            ?.let(::selectAction)
    }

}
