package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.CriticalPermissionManager
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.CancelDeviceAdditionRequest
import com.solrodor.deepfakeapp.network.CancelDeviceReplacementRequest
import com.solrodor.deepfakeapp.network.ChangeDeviceOperationRouteRequest
import com.solrodor.deepfakeapp.network.ConfirmDeviceAdditionDeviceRequest
import com.solrodor.deepfakeapp.network.ConfirmDeviceAdditionFinalDeviceRequest
import com.solrodor.deepfakeapp.network.ConfirmDeviceReplacementFinalDeviceRequest
import com.solrodor.deepfakeapp.network.ConfirmDeviceReplacementNewDeviceRequest
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.network.DeviceAdditionApprovingDeviceDto
import com.solrodor.deepfakeapp.network.DeviceAdditionApprovingDevicesRequest
import com.solrodor.deepfakeapp.network.DeviceAdditionRequestReference
import com.solrodor.deepfakeapp.network.DeviceAdditionStatusResponse
import com.solrodor.deepfakeapp.network.DeviceReenrollmentActionContextRequest
import com.solrodor.deepfakeapp.network.DeviceReenrollmentChallengeRequest
import com.solrodor.deepfakeapp.network.DeviceReenrollmentCompleteRequest
import com.solrodor.deepfakeapp.network.DeviceReenrollmentEmailAuthorizationRequest
import com.solrodor.deepfakeapp.network.DeviceReplacementActionRequest
import com.solrodor.deepfakeapp.network.DeviceReplacementDeviceDto
import com.solrodor.deepfakeapp.network.DeviceReplacementReasonOptionDto
import com.solrodor.deepfakeapp.network.DeviceReplacementRequestReference
import com.solrodor.deepfakeapp.network.DeviceReplacementStatusRequest
import com.solrodor.deepfakeapp.network.DeviceReplacementStatusResponse
import com.solrodor.deepfakeapp.network.RetryDeviceAdditionFlashCallRequest
import com.solrodor.deepfakeapp.network.RetryDeviceReplacementFlashCallRequest
import com.solrodor.deepfakeapp.network.StartDeviceAdditionRequest
import com.solrodor.deepfakeapp.network.StartDeviceReenrollmentRequest
import com.solrodor.deepfakeapp.network.StartDeviceReplacementRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject
import retrofit2.Response

/**
 * Extends AndroidViewModel so the application context is available for preferences, notifications
 * and the manager calls without holding an Activity. Every coroutine it starts runs in
 * viewModelScope and is cancelled together with the ViewModel.
 */
class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    // This class manages the whole process of adding, replacing, or re-enrolling an existing device.
    companion object {
        private const val TAG = "DEVICE_ADDITION"
        private const val TAG_DEVICE_ADDITION = "DEVICE_ADDITION"

        private const val POLL_INTERVAL_MS = 3_000L
        private const val SECURITY_WAIT_POLL_INTERVAL_MS = 60_000L
        private const val MAX_POLLING_FAILURES = 3
        private const val REQUEST_FALLBACK_TTL_MS = 86_400_000L

        private const val FLASH_CALL_POLL_INTERVAL_MS = 1_000L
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

        private const val KEY_PHONE_VERIFICATION_REQUEST_ID = "request_id"
        private const val KEY_PHONE_VERIFICATION_PHONE_NUMBER = "phone_number"
        private const val KEY_PHONE_VERIFICATION_CONTEXT = "verification_context"
        private const val KEY_PHONE_VERIFICATION_GATEWAY_PHONE_NUMBER = "gateway_phone_number"
        private const val KEY_PHONE_VERIFICATION_EXPIRES_AT_MS = "expires_at_ms"
        private const val KEY_PHONE_VERIFICATION_DEVICE_ID = "device_id"
        private const val KEY_PHONE_VERIFICATION_NONCE = "nonce"
    }

    /**
     * The application context is held rather than any screen context because it outlives screens.
     * It is passed to every manager, receiver, notification and preferences call below.
     */
    private val appContext: Context = application.applicationContext
    /**
     * Retrofit service from ApiClient. Every call below returns a retrofit2.Response and is
     * checked in the same order: the HTTP status, then a non-null body, then the body's success
     * flag.
     */
    private val api = ApiClient.getApiService(application)
    /**
     * Holds at most one persisted request. persistRequest clears the file before writing and
     * clearPersistedRequest wipes it, so each new request replaces the previous record instead of
     * merging with it.
     */
    private val prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Single source of truth for the screen. Most changes go through update { copy(...) } so that
     * concurrent coroutines each apply their change to the latest value. A few resets assign a
     * fresh DeviceAdditionUiState outright so that no field of an earlier request survives.
     */
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    val uiState: StateFlow<DeviceAdditionUiState> = _uiState.asStateFlow()

    /**
     * The one status-polling loop. startStatusPolling cancels the previous job before storing a
     * new one, so an old loop stops at its next suspension point instead of polling next to the
     * new one.
     */
    private var pollingJob: Job? = null
    /**
     * The job that signs and sends the final confirmation. Status handlers start finalization only
     * when this job is not active, so several polls reporting the same ready status do not sign
     * twice.
     */
    private var finalizationJob: Job? = null
    /**
     * Counts status refresh failures in a row. It is reset to 0 after each successful refresh and
     * whenever polling restarts, and background polls show an error only once it reaches 3.
     */
    private var consecutivePollingFailures = 0
    // Local deadline for the flash-call phone verification.
    private var flashCallDeadlineAtMs: Long? = null
    /**
     * The phone-verification id that flashCallDeadlineAtMs belongs to. A stored deadline is reused
     * only while the state's verification id equals this value; any other id gets a new window.
     */
    private var flashCallVerificationRequestId: String? = null
    /**
     * The verification id whose window has already run out. registerFlashCallWindow returns a
     * deadline of 0 for it, so a poll loop restarted for the same call fails it at once instead of
     * granting a fresh 20 seconds.
     */
    private var timedOutFlashCallVerificationRequestId: String? = null

    /**
     * Runs at construction, so a request left by an earlier process, or a locked re-enrollment, is
     * back in the state before the UI first reads uiState.
     */
    init {
        restorePendingRequestIfAvailable()
    }

    /**
     * True when a locked re-enrollment has a stored request id, or when the preferences hold a
     * valid request. readPersistedRequest validates the record and clears one that has expired or
     * lacks required fields, so this check can also drop stale data as a side effect.
     */
    fun hasPendingRequest(): Boolean {
        val hasLockedReenrollment =
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) &&
                !RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext)
                    .isNullOrBlank()
        return hasLockedReenrollment || readPersistedRequest() != null
    }

    /**
     * Reports only the lock flag. Unlike hasPendingRequest, it does not require a stored request
     * id to go with the lock.
     */
    fun hasActiveReenrollmentLock(): Boolean =
        RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)

    /**
     * Resumes the re-enrollment the lock refers to. An explicit id is used and recorded with the
     * lock; without one, the id stored by RestoreReenrollmentManager is used. Example: called with
     * " abc ", the trimmed "abc" both marks the lock and becomes the resolved id. Called with
     * null, it only reads the stored id and marks nothing.
     */
    fun resumeLockedReenrollment(requestId: String? = null) {
        val trimmedRequestId = requestId?.trim().orEmpty()
        val resolvedRequestId = trimmedRequestId.ifBlank {
            RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext).orEmpty()
        }.trim()

        // Only an explicitly supplied request id marks the lock.
        if (trimmedRequestId.isNotBlank()) {
            RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, trimmedRequestId)
        }

        // Returns without any change when the device is not locked or no id could be found. This
        // makes the call a no-op for ordinary addition and replacement flows.
        if (!RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || resolvedRequestId.isBlank()) return

        // When the preferences already hold this very re-enrollment, the general restore path
        // rebuilds the state from them, including source device, phone and user fields. Otherwise
        // restoreLockedReenrollmentRequest rebuilds a bare request from the id alone.
        val persisted = readPersistedRequest()
        if (persisted?.workflowType == "REENROLLMENT" && persisted.requestId == resolvedRequestId) {
            restorePendingRequestIfAvailable()
            return
        }

        restoreLockedReenrollmentRequest(resolvedRequestId)
    }

    /**
     * Entry point after login. The order of precedence is: a locked re-enrollment with a stored
     * id, then any valid persisted request, and only then a fresh action-selection screen built
     * from entryContext.
     */
    fun begin(entryContext: DeviceAdditionEntryContext) {
        val pendingReenrollmentRequestId = RestoreReenrollmentManager
            .pendingDeviceReenrollmentRequestId(appContext)
            .orEmpty()
            .trim()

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
            // Restoring is skipped when the state already shows this request, because
            // restorePendingRequestIfAvailable launches another status refresh and would restart
            // tracking of a request that is already followed.
            if (currentState.requestId != persisted.requestId) {
                restorePendingRequestIfAvailable()
            }

            // Only the entry context, a resume notice and the restored flag change; the restored
            // request fields stay as they are. The notice's wording follows the persisted workflow
            // type, and any type other than re-enrollment or replacement gets the addition
            // wording.
            _uiState.update { state ->
                state.copy(
                    entryContext = entryContext,
                    message = when (persisted.workflowType) {
                        "REENROLLMENT" -> "נמצאה בקשת הפעלה מחדש פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                        "REPLACEMENT" -> "נמצאה בקשת החלפת מכשיר פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                        else -> "נמצאה בקשת הוספת מכשיר פעילה. ממשיכים מהמקום שבו הופסק התהליך."
                    },
                    restoredPendingRequest = true
                )
            }
            return
        }

        // Jobs of any earlier flow are cancelled before the state is replaced wholesale below, so
        // they stop instead of polling or finalizing a request that the new state no longer
        // describes.
        pollingJob?.cancel()
        finalizationJob?.cancel()

        // An empty action list from the server falls back to the addition and replacement pair
        // from defaultActions. Re-enrollment is not among those defaults.
        val actions = entryContext.actions.ifEmpty { defaultActions() }

        // A brand-new state is assigned rather than copied, so ids, tokens and flags left from an
        // abandoned flow are dropped together.
        _uiState.value = DeviceAdditionUiState(
            entryContext = entryContext.copy(actions = actions),
            stage = DeviceAdditionStage.ACTION_SELECTION,
            message = entryContext.message
        )

        // A preferred action is selected automatically only if it matches an offered code,
        // ignoring case. Example: " replace_existing_device " is trimmed, matches
        // REPLACE_EXISTING_DEVICE and is passed to selectAction; an unknown code is ignored and
        // the user picks from the list.
        entryContext.preferredAction
            ?.trim()
            ?.takeIf { preferred -> actions.any { it.code.equals(preferred, ignoreCase = true) } }
            ?.let(::selectAction)
    }


    /**
     * Routes a chosen action code. Replacement and re-enrollment first load the account's active
     * devices from the server; addition only switches to the details form; any other code keeps
     * the stage and sets unsupportedActionMessage.
     */
    fun selectAction(actionCode: String) {
        // Trimmed upper case lets codes such as "add_additional_device" match the literals below.
        val normalizedAction = actionCode.trim().uppercase(Locale.US)
        val currentState = _uiState.value
        // While a device re-enrollment is pending, only the re-enrollment route may be chosen.
        val lockedReenrollmentWorkflow = RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (isReenrollmentWorkflow(currentState) && !currentState.requestId.isNullOrBlank())

        // Any code other than re-enrollment is refused while the lock holds or a re-enrollment
        // request is open, and only an error is shown.
        if (lockedReenrollmentWorkflow && normalizedAction != "REENROLL_EXISTING_DEVICE") {
            updateError("לא ניתן לעבור למסלול אחר כל עוד ההפעלה מחדש של המכשיר לא הושלמה.")
            return
        }

        // With the lock set and a stored request id, choosing re-enrollment again resumes that
        // request instead of loading devices and opening another one.
        if (lockedReenrollmentWorkflow && normalizedAction == "REENROLL_EXISTING_DEVICE") {
            val storedRequestId = RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext)
            if (!storedRequestId.isNullOrBlank()) {
                resumeLockedReenrollment()
                return
            }
        }

        when (normalizedAction) {
            "REENROLL_EXISTING_DEVICE" -> {
                // Both device routes share loadReplacementDevices; the action passed decides
                // whether re-enrollment or replacement wording and steps follow.
                loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
                return
            }

            "REPLACE_EXISTING_DEVICE" -> {
                loadReplacementDevices(selectedAction = "REPLACE_EXISTING_DEVICE")
                return
            }

            "ADD_ADDITIONAL_DEVICE" -> {
                // The jobs are cancelled and requestId is cleared, so no earlier request keeps
                // polling or finalizing while the user fills in the addition form.
                pollingJob?.cancel()
                finalizationJob?.cancel()
                // additionalExistingDeviceAvailable starts as true, meaning the addition route
                // expects an existing trusted phone to approve;
                // selectAdditionalExistingDeviceAvailability can turn this off.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.DETAILS,
                        selectedAction = normalizedAction,
                        workflowType = "ADDITION",
                        additionalExistingDeviceAvailable = true,
                        replacementStep = DeviceReplacementStep.NONE,
                        requestId = null,
                        message = "הזן כינוי ייחודי ומספר טלפון ראשי לטלפון החדש",
                        approvingDevices = emptyList(),
                        selectedApprovingDeviceId = null,
                        isBusy = false,
                        isPolling = false,
                        errorMessage = null,
                        unsupportedActionMessage = null
                    )
                }
                return
            }

            else -> {
                // Looks up the display label for the message. If the code is not among the offered
                // actions, the normalised code itself is shown in its place.
                val selectedLabel = _uiState.value.entryContext
                    ?.actions
                    ?.firstOrNull { it.code.equals(normalizedAction, ignoreCase = true) }
                    ?.label
                    .orEmpty()
                _uiState.update {
                    it.copy(
                        selectedAction = normalizedAction,
                        unsupportedActionMessage = "המסלול \"${selectedLabel.ifBlank { normalizedAction }}\" אינו זמין."
                    )
                }
            }
        }
    }

    fun dismissUnsupportedActionMessage() {
        _uiState.update {
            it.copy(
                unsupportedActionMessage = null
            )
        }
    }

    /**
     * Records whether an existing trusted phone can approve the addition. Yes keeps the addition
     * route. No moves to the replacement route with the old device preset as unavailable, because
     * the addition request needs an approving device.
     */
    fun selectAdditionalExistingDeviceAvailability(available: Boolean) {
        if (available) {
            _uiState.update {
                it.copy(
                    additionalExistingDeviceAvailable = true,
                    message = "הטלפון הקיים ישמש לאישור מאובטח של הוספת הטלפון החדש.",
                    errorMessage = null
                )
            }
        } else {
            _uiState.update {
                it.copy(
                    additionalExistingDeviceAvailable = false,
                    message = "לא ניתן להוסיף טלפון נוסף ללא אישור מטלפון וריפרו פעיל ומהימן. נעבור למסלול החלפת טלפון כאשר הטלפון הקודם אינו זמין",
                    errorMessage = null
                )
            }
            // The preset false travels through loadReplacementDevices into oldDeviceAvailable, so
            // continueReplacementSourceDeviceSelection later skips the availability question.
            loadReplacementDevices(
                presetOldDeviceAvailable = false,
                selectedAction = "REPLACE_EXISTING_DEVICE"
            )
        }
    }
    /**
     * Accepts either the database id or the device id of an entry in approvingDevices, but stores
     * the database_id. submitAdditionalDevice sends that value as the approver.
     */
    fun selectApprovingDevice(deviceIdentifier: String) {
        val normalizedSelection = deviceIdentifier.trim()
        // Both ids are trimmed before comparing, so ids with stray spaces from the server still
        // match.
        val selectedDevice = _uiState.value.approvingDevices.firstOrNull { device ->
            device.database_id.trim() == normalizedSelection || device.device_id.trim() == normalizedSelection
        }

        if (selectedDevice == null) {
            updateError("הטלפון שנבחר אינו זמין לאישור הפעולה.")
            return
        }

        _uiState.update {
            it.copy(
                selectedApprovingDeviceId = selectedDevice.database_id,
                message = "הטלפון \"${selectedDevice.description}\" נבחר לאישור הוספת הטלפון החדש.",
                errorMessage = null
            )
        }
    }

    /**
     * Requires a chosen approver, then resubmits the description and phone already held in the
     * state. Since approvingDevices and the selection are both set by then, submitAdditionalDevice
     * skips fetching the approver list again.
     */
    fun continueAdditionalDeviceAfterApproverSelection() {
        val currentState = _uiState.value
        if (currentState.selectedApprovingDeviceId.isNullOrBlank()) {
            updateError("יש לבחור טלפון פעיל שיאשר את הוספת הטלפון החדש.")
            return
        }
        submitAdditionalDevice(currentState.deviceDescription, currentState.phoneNumber)
    }

    /**
     * Both public route switches funnel into changeActiveRoute. Addition passes null because it
     * has no old-device choice; replacement always passes the user's answer.
     */
    fun switchToAdditionalDeviceRoute() {
        changeActiveRoute(
            targetAction = "ADD_ADDITIONAL_DEVICE",
            replacementOldDeviceAvailable = null
        )
    }

    fun switchToReplacementRoute(oldDeviceAvailable: Boolean) {
        changeActiveRoute(
            targetAction = "REPLACE_EXISTING_DEVICE",
            replacementOldDeviceAvailable = oldDeviceAvailable
        )
    }

    /**
     * Moves an ongoing flow to another route. Without a server request it simply starts the target
     * route locally. With one, it asks the server to drop the current request and issue a fresh
     * device action token, then rebuilds the state around that token.
     */
    private fun changeActiveRoute(
        targetAction: String,
        replacementOldDeviceAvailable: Boolean?
    ) {
        val normalizedTarget = targetAction.trim().uppercase(Locale.US)
        // Route changes are refused while re-enrollment is locked or has an open request, matching
        // the guard in selectAction.
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || (isReenrollmentWorkflow(_uiState.value) && !_uiState.value.requestId.isNullOrBlank())) {
            updateError("לא ניתן לשנות את מסלול הפעולה כל עוד ההפעלה מחדש של המכשיר לא הושלמה.")
            return
        }
        // Only the three known routes are accepted. These literals must match those used by
        // selectAction and loadReplacementDevices.
        if (normalizedTarget != "ADD_ADDITIONAL_DEVICE" && normalizedTarget != "REPLACE_EXISTING_DEVICE" && normalizedTarget != "REENROLL_EXISTING_DEVICE") {
            updateError("מסלול הפעולה שנבחר אינו תקין.")
            return
        }
        // Replacement cannot start without knowing whether the old device can approve, since the
        // server request carries that answer.
        if (normalizedTarget == "REPLACE_EXISTING_DEVICE" && replacementOldDeviceAvailable == null) {
            updateError("יש לציין אם הטלפון הישן זמין לאישור ההחלפה.")
            return
        }

        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        // The request type sent to the server is taken from the current state. Any state that
        // reaches the server call and is not replacement is sent as DEVICE_ADDITION.
        val currentWorkflowType = if (isReplacementWorkflow(current)) "DEVICE_REPLACEMENT" else "DEVICE_ADDITION"

        // No server request exists yet, so there is nothing to cancel remotely and the target
        // route starts as if it had been chosen from the action list.
        if (requestId.isBlank()) {
            if (normalizedTarget == "ADD_ADDITIONAL_DEVICE") {
                selectAction("ADD_ADDITIONAL_DEVICE")
            } else if (normalizedTarget == "REENROLL_EXISTING_DEVICE") {
                loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
            } else {
                loadReplacementDevices(
                    presetOldDeviceAvailable = replacementOldDeviceAvailable,
                    selectedAction = "REPLACE_EXISTING_DEVICE"
                )
            }
            return
        }

        // The server call needs the current request's token and the device id; a request id
        // without them cannot be moved, and the user is asked to log in again.
        if (requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים לשינוי המסלול. יש להתחבר מחדש.")
            return
        }

        // Runs in a coroutine because the route change is a network call; polling, finalization
        // and the flash-call window of the request being abandoned are dropped first.
        viewModelScope.launch {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    isBusy = true,
                    message = "משנה את מסלול הפעולה ומבטל את הבקשה הקודמת.",
                    errorMessage = null
                )
            }
            try {
                // The current request token goes into exactly one of the two token fields, chosen
                // by the workflow type. replacement_old_device_available is sent only when the
                // target is replacement.
                val response = api.changeDeviceOperationRoute(
                    ChangeDeviceOperationRouteRequest(
                        request_type = currentWorkflowType,
                        request_id = requestId,
                        device_id = deviceId,
                        target_action = normalizedTarget,
                        replacement_old_device_available = if (normalizedTarget == "REPLACE_EXISTING_DEVICE") replacementOldDeviceAvailable else null,
                        addition_request_token = if (currentWorkflowType == "DEVICE_ADDITION") requestToken else null,
                        replacement_request_token = if (currentWorkflowType == "DEVICE_REPLACEMENT") requestToken else null
                    )
                )
                // A non-2xx status, an empty body and success=false are each thrown with the
                // server's message where one exists, so the single catch below shows it.
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשנות את מסלול הפעולה."))
                }
                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בשינוי המסלול.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשנות את מסלול הפעולה.")
                }
                // unchanged means the server kept the current request, so the flow only resumes
                // polling that request instead of resetting state.
                if (body.unchanged) {
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            errorMessage = null,
                            message = body.message?.takeIf { msg -> msg.isNotBlank() } ?: "המסלול שנבחר כבר פעיל."
                        )
                    }
                    startStatusPolling()
                    return@launch
                }

                // The new route needs the refreshed device action token. Without it,
                // loadReplacementDevices and submitAdditionalDevice would fail their blank-token
                // checks, so the change is treated as failed here.
                val refreshedToken = body.device_action_token?.trim().orEmpty()
                if (refreshedToken.isBlank()) {
                    throw Exception("השרת לא החזיר אישור חדש לפתיחת המסלול שנבחר.")
                }
                // The old request and any pending flash-call state are dropped locally only after
                // the server confirmed the switch. On failure both stay, so the old request can
                // still be resumed.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_operation_route_changed"
                )
                // A missing entry context is replaced by an empty one, so the refreshed token and
                // the action list still have a place in the state.
                val safeContext = current.entryContext ?: DeviceAdditionEntryContext(
                    message = "",
                    userId = "",
                    deviceActionToken = "",
                    deviceActionTokenExpiresInSeconds = 0,
                    actions = defaultActions()
                )
                // The server's message and token lifetime replace the old ones, and a missing
                // lifetime becomes 0.
                val refreshedContext = safeContext.copy(
                    message = body.message.orEmpty(),
                    deviceActionToken = refreshedToken,
                    deviceActionTokenExpiresInSeconds = body.device_action_token_expires_in_seconds ?: 0,
                    actions = safeContext.actions.ifEmpty { defaultActions() }
                )
                // The state is rebuilt from scratch rather than copied, so ids, tokens, pairing
                // and flash-call data of the cancelled request are gone. Addition lands on the
                // details form; replacement and re-enrollment show the loading step while the
                // device list is fetched below.
                _uiState.value = DeviceAdditionUiState(
                    isBusy = false,
                    message = body.message,
                    entryContext = refreshedContext,
                    selectedAction = normalizedTarget,
                    workflowType = when (normalizedTarget) {
                        "REPLACE_EXISTING_DEVICE" -> "REPLACEMENT"
                        "REENROLL_EXISTING_DEVICE" -> "REENROLLMENT"
                        else -> "ADDITION"
                    },
                    oldDeviceAvailable = if (normalizedTarget == "REPLACE_EXISTING_DEVICE") replacementOldDeviceAvailable else null,
                    replacementStep = if (normalizedTarget == "REPLACE_EXISTING_DEVICE" || normalizedTarget == "REENROLL_EXISTING_DEVICE") {
                        DeviceReplacementStep.LOADING_ACTIVE_DEVICES
                    } else {
                        DeviceReplacementStep.NONE
                    },
                    stage = when (normalizedTarget) {
                        "ADD_ADDITIONAL_DEVICE" -> DeviceAdditionStage.DETAILS
                        else -> DeviceAdditionStage.ACTION_SELECTION
                    }
                )
                // Addition needs no follow-up call. The other two routes fetch the active devices
                // with the new token that the entry context now holds.
                if (normalizedTarget == "REPLACE_EXISTING_DEVICE") {
                    loadReplacementDevices(
                        presetOldDeviceAvailable = replacementOldDeviceAvailable,
                        selectedAction = "REPLACE_EXISTING_DEVICE"
                    )
                } else if (normalizedTarget == "REENROLL_EXISTING_DEVICE") {
                    loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
                }
            } catch (e: Exception) {
                // On failure the stage and request fields are untouched, so the original route and
                // request stay in place behind the error.
                Log.e(TAG, "Device operation route change failed", e)
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        message = null,
                        errorMessage = e.message ?: "לא ניתן לשנות את מסלול הפעולה."
                    )
                }
            }
        }
    }

    /**
     * Records the device to be replaced or re-enrolled and pre-fills phoneNumber with its primary
     * number in +972 form. submitDeviceReplacement falls back to this device's number when the
     * server does not report one.
     */
    fun selectReplacementSourceDevice(deviceDatabaseId: String) {
        val normalizedId = deviceDatabaseId.trim()
        // The given id may be either the database id or the device id.
        val selectedDevice = _uiState.value.replacementDevices.firstOrNull { device ->
            (device.database_id ?: "").trim() == normalizedId || device.device_id.trim() == normalizedId
        }

        if (selectedDevice == null) {
            updateError(
                if (isReenrollmentWorkflow())
                    "הטלפון שנבחר אינו זמין להפעלה מחדש."
                else
                    "המכשיר שנבחר אינו זמין להחלפה."
            )
            return
        }

        // database_id is optional on this DTO, so the device_id is stored when it is missing or
        // blank. The lookup above accepts either id for the same reason.
        val selectedDatabaseId = selectedDevice.database_id?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: selectedDevice.device_id.trim()

        _uiState.update { state ->
            state.copy(
                selectedSourceDeviceId = selectedDatabaseId,
                selectedSourceDevice = selectedDevice,
                phoneNumber = normalizePhoneForServer(selectedDevice.primary_phone_number ?: ""),
                errorMessage = null,
            )
        }
    }

    /**
     * Moves on from source-device selection. Re-enrollment starts its server request straight
     * away. Replacement skips the availability question when oldDeviceAvailable was already set,
     * by a route switch or a restore entry, and goes to the reason.
     */
    fun continueReplacementSourceDeviceSelection() {
        val selectedSourceDeviceId = _uiState.value.selectedSourceDeviceId
        if (selectedSourceDeviceId.isNullOrBlank()) {
            updateError(
                if (isReenrollmentWorkflow())
                    "יש לבחור את הטלפון הקיים שאיפסת או התקנת בו מחדש את וריפרו"
                else
                    "יש לבחור מכשיר אחד שברצונך להחליף."
            )
            return
        }

        if (isReenrollmentWorkflow()) {
            startDeviceReenrollment()
            return
        }

        _uiState.update { state ->
            val requiresManualReplacementDecision = state.oldDeviceAvailable != null
            state.copy(
                replacementStep = if (requiresManualReplacementDecision) {
                    DeviceReplacementStep.REPLACEMENT_REASON
                } else {
                    DeviceReplacementStep.OLD_DEVICE_AVAILABILITY
                },
                message = if (requiresManualReplacementDecision) {
                    "בחר את הסיבה להחלפת המכשיר."
                } else {
                    "האם המכשיר הישן עדיין נמצא ברשותך וניתן להשתמש בו?\u200f"
                },
                errorMessage = null,
            )
        }
    }

    /**
     * Opens a re-enrollment request on the server for the chosen existing phone, using this
     * installation's key and identity. It then sets the lock, persists the request, posts a
     * reminder notification and polls while email authorisation is awaited.
     */
    private fun startDeviceReenrollment() {
        val currentState = _uiState.value
        val authorizationContext = currentState.entryContext
        val sourceDeviceId = currentState.selectedSourceDeviceId.orEmpty().trim()
        val sourceDevice = currentState.selectedSourceDevice

        // The device action token from the entry context authorises the request; a blank token
        // sends the user back to log in.
        if (authorizationContext == null || authorizationContext.deviceActionToken.isBlank()) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }
        if (sourceDeviceId.isBlank()) {
            updateError("יש לבחור את הטלפון הקיים שאיפסת או התקנת בו מחדש את וריפרו")
            return
        }

        // Earlier jobs and the flash-call window are cleared first, since re-enrollment uses
        // neither and must not be disturbed by a leftover loop.
        viewModelScope.launch {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.STARTING,
                    selectedAction = "REENROLL_EXISTING_DEVICE",
                    workflowType = "REENROLLMENT",
                    replacementStep = DeviceReplacementStep.STARTING,
                    isPolling = false,
                    isBusy = true,
                    message = "פותח הפעלה מחדש מאובטחת לטלפון הקיים.",
                    errorMessage = null
                )
            }
            try {
                // The key pair must exist before getPublicKey is called. The same key later signs
                // the re-enrollment challenge in finalizeDeviceReenrollment.
                CryptoManager.generateKeyPairIfNeeded()
                val publicKey = CryptoManager.getPublicKey()
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, phoneNumber = null)
                // The server receives the chosen device's description when one is known, otherwise
                // this phone's model name.
                val targetDeviceDescription = sourceDevice?.description?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: identity.deviceModel
                val response = api.startDeviceReenrollment(
                    StartDeviceReenrollmentRequest(
                        authorization_action_token = authorizationContext.deviceActionToken,
                        device_choice_intent = "REENROLL_EXISTING_DEVICE",
                        target_device_id = sourceDeviceId,
                        replacement_device_id = identity.deviceId,
                        public_key = publicKey,
                        android_id = identity.androidId,
                        device_model = identity.deviceModel,
                        device_description = targetDeviceDescription,
                        sim_hash = identity.simHash
                    )
                )
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, fallbackMessage = "לא ניתן להתחיל את ההפעלה מחדש."))
                }

                val payload = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בתחילת ההפעלה מחדש.")
                if (!payload.success) {
                    throw Exception(payload.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את ההפעלה מחדש.")
                }

                val requestId = payload.request_id.orEmpty().trim()
                // Values echoed by the server take priority, and each falls back to what this
                // device sent. A blank request id still aborts, because every later call needs it.
                val pendingDeviceId = payload.requested_device?.device_id?.trim().orEmpty().ifBlank { identity.deviceId }
                val targetDatabaseId = payload.source_device?.database_id?.trim().orEmpty().ifBlank { sourceDeviceId }
                val targetDeviceClientId = payload.source_device?.device_id?.trim().orEmpty()
                val targetDisplayName = payload.source_device?.description?.trim().orEmpty().ifBlank { targetDeviceDescription }
                val selectedSourcePhone = normalizePhoneForServer(sourceDevice?.primary_phone_number)
                if (requestId.isBlank() || pendingDeviceId.isBlank()) {
                    throw Exception("תשובת השרת חסרה פרטים לפתיחת ההפעלה מחדש.")
                }
                // The lock is set before persisting. From here on, route changes, cancel and
                // abandon refuse to leave re-enrollment, and a restart goes through the locked
                // restore path.
                RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, requestId)
                // Positional arguments follow the declaration order of
                // PersistedDeviceAdditionRequest. The empty token, zero expiry and null
                // availability are accepted, because readPersistedRequest validates re-enrollment
                // records only by request id and device id.
                persistRequest(
                    PersistedDeviceAdditionRequest(
                        "REENROLLMENT",
                        requestId,
                        "",
                        pendingDeviceId,
                        targetDisplayName,
                        selectedSourcePhone,
                        authorizationContext.userId,
                        authorizationContext.fullName,
                        authorizationContext.email,
                        authorizationContext.rememberMe,
                        "",
                        0L,
                        targetDatabaseId,
                        targetDeviceClientId,
                        targetDisplayName,
                        null,
                        "",
                        ""
                    )
                )
                RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                    context = appContext,
                    requestId = requestId,
                    title = "וריפרו – השלמת ההתקנה",
                    message = "להשלמת ההתקנה נדרשת הפעלה מחדש. לחץ כדי להמשיך.",
                    deepLink = payload.deep_link
                )
                // The stage moves to email authorisation with polling on. When the server gives no
                // message, the fallback text depends on whether the server reports that the email
                // was sent.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        selectedAction = "REENROLL_EXISTING_DEVICE",
                        workflowType = "REENROLLMENT",
                        replacementStep = DeviceReplacementStep.STARTING,
                        selectedSourceDeviceId = targetDatabaseId,
                        phoneNumber = selectedSourcePhone,
                        requestId = requestId,
                        deviceId = pendingDeviceId,
                        nextStep = payload.next_step,
                        isPolling = true,
                        isBusy = false,
                        message = payload.message?.takeIf { message -> message.isNotBlank() }
                            ?: if (payload.email_sent) {
                                "להשלמת ההתקנה נדרשת הפעלה מחדש. נשלח אליך מייל. לחץ על הכפתור במייל כדי להמשיך."
                            } else {
                                "להשלמת ההתקנה נדרשת הפעלה מחדש. לא הצלחנו לשלוח את המייל. לחץ על \"שלח שוב מייל\"."
                            },
                        errorMessage = null
                    )
                }
                startStatusPolling()
            } catch (error: Exception) {
                // A failure returns the user to source-device selection. The lock is only set
                // after a successful server reply, so a failure at the start call leaves no lock
                // behind.
                Log.e(TAG, "Device reenrollment start failed", error)
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.DETAILS,
                        replacementStep = DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                        isPolling = false,
                        isBusy = false,
                        message = null,
                        errorMessage = error.message ?: "לא ניתן להתחיל את ההפעלה מחדש."
                    )
                }
            }
        }
    }

    /**
     * Each availability answer comes with its own server-provided list of reasons, so the active
     * list is chosen from the answer before the current reason is checked against it.
     */
    fun selectOldDeviceAvailability(available: Boolean) {
        val reasons: List<DeviceReplacementReasonOptionDto> =
            if (available) _uiState.value.availableReplacementReasons else _uiState.value.unavailableReplacementReasons
        // Keep the previously chosen reason only if it is still offered for the new availability choice.
        val selectedReason = _uiState.value.replacementReason?.takeIf { code ->
            reasons.any { it.code.equals(code, ignoreCase = true) }
        }
        _uiState.update { current ->
            current.copy(
                oldDeviceAvailable = available,
                replacementReason = selectedReason,
                replacementReasonDetails = if (selectedReason == "OTHER") current.replacementReasonDetails else "",
                replacementStep = DeviceReplacementStep.REPLACEMENT_REASON,
                message = if (available) {
                    "הטלפון הישן ישמש לאישור ההחלפה. בחר כעת את סיבת ההחלפה."
                } else {
                    "נבחר מסלול ללא הטלפון הישן. בחר כעת את סיבת ההחלפה."
                },
                errorMessage = null,
            )
        }
    }

    /**
     * Validates the code against the reason list that matches the current availability answer. The
     * code is stored upper-cased, so the comparisons with OTHER elsewhere match.
     */
    fun selectReplacementReason(reasonCode: String) {
        val normalizedCode = reasonCode.trim().uppercase(Locale.US)
        val oldDeviceAvailable = _uiState.value.oldDeviceAvailable
        if (oldDeviceAvailable == null) {
            updateError("יש לציין תחילה אם המכשיר הישן זמין.")
            return
        }
        val options = if (oldDeviceAvailable) {
            _uiState.value.availableReplacementReasons
        } else {
            _uiState.value.unavailableReplacementReasons
        }
        // A code from the other availability list is refused, so a reason offered only when the
        // old device is unavailable cannot be sent with an available device.
        if (options.none { it.code.equals(normalizedCode, ignoreCase = true) }) {
            updateError("סיבת ההחלפה אינה מתאימה לבחירה שבוצעה.")
            return
        }
        _uiState.update { current ->
            current.copy(
                replacementReason = normalizedCode,
                replacementReasonDetails = if (normalizedCode == "OTHER") current.replacementReasonDetails else "",
                errorMessage = null,
            )
        }
    }

    /**
     * Checks run in this order: a reason must be set, OTHER needs details, and details of any
     * reason may have at most 500 characters after trimming. Example: blank details with OTHER
     * fail the second check; 501 characters fail the third.
     */
    fun continueReplacementReasonSelection(reasonDetails: String = "") {
        val reasonCode = _uiState.value.replacementReason.orEmpty().trim()
        val details = reasonDetails.trim()
        when {
            reasonCode.isBlank() -> {
                updateError("יש לבחור את סיבת החלפת המכשיר.")
                return
            }
            reasonCode == "OTHER" && details.isBlank() -> {
                updateError("יש לפרט את סיבת ההחלפה.")
                return
            }
            details.length > 500 -> {
                updateError("פירוט סיבת ההחלפה יכול להכיל עד 500 תווים.")
                return
            }
        }
        // The trimmed details are stored here; submitDeviceReplacement receives them again from
        // the UI and checks them once more.
        _uiState.update {
            it.copy(
                replacementStep = DeviceReplacementStep.NEW_DEVICE_DETAILS,
                replacementReasonDetails = details,
                message = "הזן שם למכשיר החדש.",
                errorMessage = null,
            )
        }
    }

    /**
     * Steps back one page in the replacement or re-enrollment setup. Re-enrollment has a single
     * page, so its only back target is the action list. Replacement walks new device details,
     * reason, availability, source device and then the action list.
     */
    fun backInReplacementSetup() {
        val current = _uiState.value
        val reenrollmentWorkflow = isReenrollmentWorkflow(current)
        // Leaving is refused while re-enrollment is locked or has an open request, matching
        // cancelRequest and abandonLocalState.
        if (
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (reenrollmentWorkflow && !current.requestId.isNullOrBlank())
        ) {
            updateError("לא ניתן לצאת מתהליך ההפעלה מחדש. יש להשלים את אימות המייל והחתימה הקריפטוגרפית.")
            return
        }
        // Addition has no back stack here, so the call does nothing outside the two device
        // workflows.
        if (!isReplacementWorkflow(current) && !reenrollmentWorkflow) return
        // A request already sent to the server cannot be stepped back from.
        if (!current.requestId.isNullOrBlank()) return
        val nextStep = when {
            reenrollmentWorkflow -> when (current.replacementStep) {
                DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                DeviceReplacementStep.LOADING_ACTIVE_DEVICES -> DeviceReplacementStep.NONE
                else -> current.replacementStep
            }
            else -> when (current.replacementStep) {
                DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                DeviceReplacementStep.LOADING_ACTIVE_DEVICES -> DeviceReplacementStep.NONE
                DeviceReplacementStep.OLD_DEVICE_AVAILABILITY -> DeviceReplacementStep.SELECT_SOURCE_DEVICE
                DeviceReplacementStep.REPLACEMENT_REASON -> DeviceReplacementStep.OLD_DEVICE_AVAILABILITY
                DeviceReplacementStep.NEW_DEVICE_DETAILS -> DeviceReplacementStep.REPLACEMENT_REASON
                else -> current.replacementStep
            }
        }
        // Returning to the action list rebuilds a fresh state that keeps only the entry context
        // and its message, dropping loaded devices, reasons and the availability answer.
        if (nextStep == DeviceReplacementStep.NONE) {
            _uiState.update {
                DeviceAdditionUiState(
                    entryContext = it.entryContext,
                    stage = DeviceAdditionStage.ACTION_SELECTION,
                    message = it.entryContext?.message,
                )
            }
            return
        }
        // Any other step puts the stage back to DETAILS with that step's prompt from
        // replacementStepMessage.
        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.DETAILS,
                replacementStep = nextStep,
                message = if (reenrollmentWorkflow) {
                    "בחר את הטלפון הקיים שאיפסת או התקנת בו מחדש את וריפרו"
                } else {
                    replacementStepMessage(nextStep)
                },
                errorMessage = null,
            )
        }
    }

        /**
         * Validates every replacement choice, opens the replacement request on the server with
         * this device's identity and key, persists it, and at once signs the initial challenge.
         * Limits: reason details up to 500 and the nickname up to 60 characters, both after
         * trimming.
         */
        fun submitDeviceReplacement(deviceDescription: String, reasonDetails: String) {
            val state = _uiState.value
            val entryContext = state.entryContext
            val selectedSourceDeviceId = state.selectedSourceDeviceId?.trim().orEmpty()
            val oldDeviceAvailable = state.oldDeviceAvailable
            val replacementReason = state.replacementReason?.trim().orEmpty().uppercase(Locale.US)
            val replacementReasonDetails = reasonDetails.trim()
            val description = deviceDescription.trim()
            // Each check returns after setting an error, so the first missing or invalid choice is
            // the one reported.
            if (entryContext == null || entryContext.deviceActionToken.isBlank()) {
                updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
                return
            }
            if (selectedSourceDeviceId.isBlank()) {
                updateError("יש לבחור מכשיר פעיל שברצונך להחליף.")
                return
            }
            if (oldDeviceAvailable == null) {
                updateError("יש לציין אם המכשיר הישן עדיין זמין.")
                return
            }
            if (replacementReason.isBlank()) {
                updateError("יש לבחור את סיבת החלפת המכשיר.")
                return
            }
            if (replacementReason == "OTHER" && replacementReasonDetails.isBlank()) {
                updateError("יש לפרט את סיבת ההחלפה.")
                return
            }
            if (replacementReasonDetails.length > 500) {
                updateError("פירוט סיבת ההחלפה יכול להכיל עד 500 תווים.")
                return
            }
            if (description.isBlank()) {
                updateError("יש להזין כינוי לטלפון")
                return
            }

            if (description.length > 60) {
                updateError("כינוי הטלפון יכול להכיל עד 60 תווים")
                return
            }

            // Polling, finalization and the flash-call window of any earlier request are dropped
            // before the new request starts.
            viewModelScope.launch {
                pollingJob?.cancel()
                finalizationJob?.cancel()

                clearFlashCallWindow()

                _uiState.update {
                    it.copy(
                        workflowType = "REPLACEMENT",
                        selectedAction = "REPLACE_EXISTING_DEVICE",
                        replacementStep = DeviceReplacementStep.STARTING,
                        stage = DeviceAdditionStage.STARTING,
                        isBusy = true,
                        message = "פותח בקשת החלפת מכשיר מאובטחת.",
                        errorMessage = null,
                        replacementReasonDetails = replacementReasonDetails,
                        deviceDescription = description,
                    )
                }

                try {
                    // The public key sent here belongs to the key pair that later signs
                    // signature_payload in confirmInitialReplacementSignature.
                    CryptoManager.generateKeyPairIfNeeded()
                    val publicKey = CryptoManager.getPublicKey()

                    val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)

                    val response = api.startDeviceReplacement(
                        StartDeviceReplacementRequest(
                            device_action_token = entryContext.deviceActionToken,
                            account_choice = "REPLACE_EXISTING_DEVICE",
                            source_device_id = selectedSourceDeviceId,
                            old_device_availability = oldDeviceAvailable,
                            replacement_reason = replacementReason,
                            replacement_reason_details = replacementReasonDetails.takeIf { it.isNotBlank() },
                            new_device_id = identity.deviceId,
                            new_device_public_key = publicKey,
                            new_android_id = identity.androidId,
                            new_device_model = identity.deviceModel,
                            new_device_description = description,
                            new_sim_hash = identity.simHash,
                            null
                        )
                    )

                    if (!response.isSuccessful) {
                        throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את תהליך החלפת המכשיר."))
                    }

                    val body = response.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה בתחילת תהליך ההחלפה.")

                    if (!body.success) {
                        throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את תהליך החלפת המכשיר.")
                    }

                    // All four values are needed by the signature step that follows; the target
                    // device id falls back to this device's own id.
                    val requestId = body.request_id?.trim().orEmpty()
                    val requestToken = body.device_replacement_token?.trim().orEmpty()
                    val signaturePayload = body.signature_payload?.trim().orEmpty()
                    val requestedTargetDeviceId = body.requested_device?.device_id?.trim().orEmpty()
                        .ifBlank { identity.deviceId }

                    val target = body.requested_device
                    val sourceDevice = body.source_device

                    // The phone to verify comes from the old device as reported by the server,
                    // else from the device chosen locally, normalised to +972 form.
                    val targetPhone = normalizePhoneForServer(
                        sourceDevice?.primary_phone_number
                            ?: state.selectedSourceDevice?.primary_phone_number
                    )

                    // A reply without any of these values is treated as failure, because the
                    // request could neither be persisted in a resumable form nor signed.
                    if (
                        requestId.isBlank() ||
                        requestToken.isBlank() ||
                        signaturePayload.isBlank() ||
                        requestedTargetDeviceId.isBlank()
                    ) {
                        throw Exception("תשובת השרת חסרה פרטים לאישור המכשיר החדש.")
                    }

                    val targetDescription = target?.description
                        ?.takeIf { it.isNotBlank() }
                        ?: description

                    // A missing or already expired server deadline falls back to 24 hours from now
                    val requestExpiresAt = parseServerTimestampMillis(body.request_expires_at)
                        .takeIf { it > System.currentTimeMillis() }

                    // Persisted before signing, so a restart between here and the signature can
                    // still resume the request by polling. readPersistedRequest rejects
                    // replacement records without a source id, an availability answer or a reason,
                    // and all three are set here.
                    persistRequest(
                        PersistedDeviceAdditionRequest(
                            workflowType = "REPLACEMENT",
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = requestedTargetDeviceId,
                            deviceDescription = targetDescription,
                            phoneNumber = targetPhone,
                            userId = entryContext.userId,
                            fullName = entryContext.fullName,
                            email = entryContext.email,
                            rememberMe = entryContext.rememberMe,
                            requestExpiresAt = body.request_expires_at.orEmpty(),
                            requestExpiresAtMs = requestExpiresAt ?: (System.currentTimeMillis() + 86_400_000L),
                            sourceDeviceId = selectedSourceDeviceId,
                            sourceDeviceExternalId = body.source_device?.device_id
                                ?.takeIf { it.isNotBlank() }
                                ?: state.selectedSourceDevice?.device_id.orEmpty(),
                            sourceDeviceDescription = body.source_device?.description.orEmpty(),
                            oldDeviceAvailable = oldDeviceAvailable,
                            replacementReason = replacementReason,
                            replacementReasonDetails = replacementReasonDetails,
                        )
                    )

                    // The state receives the server's ids and route data before signing, so the
                    // catch below can tell from requestId that a server request exists.
                    _uiState.update {
                        it.copy(
                            deviceDescription = description,
                            phoneNumber = targetPhone,
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = requestedTargetDeviceId,
                            status = body.status,
                            nextStep = body.next_step,
                            requestExpiresAt = body.request_expires_at,
                            routeConfirmation = body.route_confirmation,
                            canChangeRoute = body.can_change_route,
                            changeRouteEndpoint = body.change_route_endpoint,
                            message = body.message?.takeIf { message -> message.isNotBlank() }
                                ?: body.route_confirmation,
                        )
                    }

                    // Runs in the same coroutine and try block, so a signing or confirmation
                    // failure is reported by the catch below.
                    confirmInitialReplacementSignature(requestId, requestToken, requestedTargetDeviceId, signaturePayload)
                } catch (e: Exception) {
                    Log.e("DEVICE_ADDITION", "Device replacement start failed", e)
                    // A request id already in the state means the server request exists, so the
                    // user stays on the STARTING stage instead of returning to the details form,
                    // which would open another request.
                    val hadFlashCall = _uiState.value.requestId?.isNotBlank() == true
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            message = null,
                            replacementStep = if (hadFlashCall) DeviceReplacementStep.STARTING else DeviceReplacementStep.NEW_DEVICE_DETAILS,
                            stage = if (hadFlashCall) DeviceAdditionStage.STARTING else DeviceAdditionStage.DETAILS,
                            errorMessage = e.message ?: "לא ניתן להתחיל את תהליך החלפת המכשיר.",
                        )
                    }
                }
            }
        }

    /**
     * Validates the nickname and phone, picks an approving device from the current selection or by
     * asking the server, opens the addition request, persists it and signs its initial challenge.
     */
    fun submitAdditionalDevice(deviceDescription: String, phoneNumber: String) {
        val safeDescription = deviceDescription.trim()
        // The phone is normalised first so the Israeli mobile check sees +972 form. Example:
        // "050-123 4567" becomes "+972501234567", which matches ^\+9725\d{8}$.
        val normalizedPhone = normalizePhoneForServer(phoneNumber)
        val entryContext = _uiState.value.entryContext ?: run {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        if (entryContext.deviceActionToken.isBlank()) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        if (safeDescription.isBlank()) {
            updateError("יש להזין כינוי לטלפון החדש")
            return
        }

        if (safeDescription.length > 60) {
            updateError("כינוי הטלפון יכול להכיל עד 60 תווים")
            return
        }

        if (!isValidIsraeliMobileNumber(normalizedPhone)) {
            updateError("מספר הטלפון אינו תקין")
            return
        }

        // Earlier jobs and the flash-call window are dropped, and suggestedAction is reset so an
        // old route hint is not shown for the new attempt.
        viewModelScope.launch {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.STARTING,
                    selectedAction = "ADD_ADDITIONAL_DEVICE",
                    workflowType = "ADDITION",
                    deviceDescription = safeDescription,
                    phoneNumber = normalizedPhone,
                    suggestedAction = null,
                    isBusy = true,
                    message = "בודק טלפון פעיל ומהימן בחשבונך",
                    errorMessage = null
                )
            }

            try {
                CryptoManager.generateKeyPairIfNeeded()
                val publicKey = CryptoManager.getPublicKey()
                // The identity is read without a phone number; the phone goes into the request
                // separately.
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)

                val approvingDevices = _uiState.value.approvingDevices
                val selectedApprovingDeviceId = _uiState.value.selectedApprovingDeviceId?.trim().orEmpty()
                val resolvedApprovingDevices: List<DeviceAdditionApprovingDeviceDto>
                val approvingDeviceId: String
                // A previously selected approver is reused. Otherwise the server's list is fetched
                // and its first device becomes the approver.
                if (approvingDevices.isNotEmpty() && selectedApprovingDeviceId.isNotBlank()) {
                    resolvedApprovingDevices = approvingDevices
                    approvingDeviceId = selectedApprovingDeviceId
                } else {
                    val approvingResponse = api.getApprovingDevicesForAddition(
                        DeviceAdditionApprovingDevicesRequest(
                            user_action_token = entryContext.deviceActionToken,
                            mode = "ADD_ADDITIONAL_DEVICE",
                            device_id = identity.deviceId,
                            device_public_key = publicKey,
                            android_id = identity.androidId
                        )
                    )

                    // responseFlowException keeps the route hints from the error body, which the
                    // catch below copies into the state.
                    if (!approvingResponse.isSuccessful) {
                        throw responseFlowException(
                            approvingResponse,
                            "לא ניתן לקבל את רשימת הטלפונים שיכולים לאשר את הפעולה."
                        )
                    }

                    val approvingBody = approvingResponse.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה עבור רשימת הטלפונים המאשרים.")

                    // An empty list counts as failure, since the addition request cannot proceed
                    // without an approving device.
                    if (!approvingBody.success || approvingBody.devices.isEmpty()) {
                        throw Exception(
                            approvingBody.message?.takeIf { it.isNotBlank() }
                                ?: "לא נמצא טלפון פעיל ומהימן שיכול לאשר את הפעולה."
                        )
                    }

                    resolvedApprovingDevices = approvingBody.devices
                    approvingDeviceId = approvingBody.devices.first().database_id.trim()
                }

                // Guards against a first list entry with a blank database_id, which would
                // otherwise be sent as the approver.
                if (approvingDeviceId.isBlank()) {
                    throw Exception("יש לבחור טלפון פעיל שיאשר את הוספת הטלפון החדש.")
                }

                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.STARTING,
                        approvingDevices = resolvedApprovingDevices,
                        selectedApprovingDeviceId = approvingDeviceId,
                        isBusy = true,
                        message = "מתחיל את תהליך הוספת הטלפון"
                    )
                }

                val body = StartDeviceAdditionRequest(
                    entryContext.deviceActionToken,
                    "ADD_ADDITIONAL_DEVICE",
                    identity.deviceId,
                    publicKey,
                    identity.androidId,
                    identity.deviceModel,
                    safeDescription,
                    normalizedPhone,
                    identity.simHash,
                    null,
                    approvingDeviceId
                )

                val response = api.startDeviceAddition(body)
                // As with the approver list, route hints from a refused start are kept for the
                // catch below.
                if (!response.isSuccessful) {
                    throw responseFlowException(
                        response,
                        "לא ניתן להתחיל את תהליך הוספת הטלפון."
                    )
                }

                val requestResponse = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בתחילת התהליך.")

                if (!requestResponse.success) {
                    throw Exception(
                        requestResponse.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן להתחיל את תהליך הוספת הטלפון."
                    )
                }

                val initialRequestId = requestResponse.request_id.orEmpty().trim()
                val initialRequestToken = requestResponse.device_addition_token.orEmpty().trim()
                val initialSignaturePayload = requestResponse.signature_payload.orEmpty().trim()
                val initialDeviceId = requestResponse.device_id.orEmpty().trim()
                    .ifBlank { identity.deviceId }

                // A reply without any of these values is refused, because the signature step and
                // the persisted record both need them.
                if (
                    initialRequestId.isBlank() ||
                    initialRequestToken.isBlank() ||
                    initialSignaturePayload.isBlank() ||
                    initialDeviceId.isBlank()
                ) {
                    throw Exception("תשובת השרת חסרה פרטים לאישור הטלפון החדש.")
                }

                val finalDeviceDescription = requestResponse.device_description
                    ?.takeIf { it.isNotBlank() }
                    ?: safeDescription
                // The server's phone wins over the entered one; the persisted copy is normalised
                // again, and readPersistedRequest rejects addition records with a blank phone.
                val finalPhoneNumber = requestResponse.phone_number ?: normalizedPhone
                val finalPhoneHash = normalizePhoneForServer(finalPhoneNumber)
                val currentEntryContext = entryContext
                val explicitRequestExpiresAtIso = requestResponse.request_expires_at.orEmpty()
                val parsedRequestExpiresAtMillis = parseServerTimestampMillis(
                    requestResponse.request_expires_at
                )
                // Example: when request_expires_at is missing or already past, the record is kept
                // for 24 hours (86,400,000 ms) from now, and readPersistedRequest discards it
                // after that.
                val effectiveRequestExpiryMillis =
                    if (parsedRequestExpiresAtMillis > System.currentTimeMillis()) {
                        parsedRequestExpiresAtMillis
                    } else {
                        System.currentTimeMillis() + (24 * 60 * 60 * 1000L)
                    }
                // Uses the default workflow type ADDITION and the empty replacement fields, which
                // readPersistedRequest does not check for addition.
                persistRequest(
                    PersistedDeviceAdditionRequest(
                        requestId = initialRequestId,
                        requestToken = initialRequestToken,
                        deviceId = initialDeviceId,
                        deviceDescription = finalDeviceDescription,
                        phoneNumber = finalPhoneHash,
                        userId = currentEntryContext.userId,
                        fullName = currentEntryContext.fullName,
                        email = currentEntryContext.email,
                        rememberMe = currentEntryContext.rememberMe,
                        requestExpiresAt = explicitRequestExpiresAtIso,
                        requestExpiresAtMs = effectiveRequestExpiryMillis
                    )
                )

                // The state shows the entered description and phone, while the persisted record
                // holds the server's versions; the next status reply overwrites the state's copy.
                _uiState.update {
                    it.copy(
                        deviceDescription = safeDescription,
                        phoneNumber = normalizedPhone,
                        approvingDevices = resolvedApprovingDevices,
                        selectedApprovingDeviceId = approvingDeviceId,
                        requestId = initialRequestId,
                        requestToken = initialRequestToken,
                        deviceId = initialDeviceId,
                        status = requestResponse.status,
                        nextStep = requestResponse.next_step,
                        requestExpiresAt = requestResponse.request_expires_at,
                        canChangeRoute = requestResponse.can_change_route,
                        changeRouteEndpoint = requestResponse.change_route_endpoint,
                        routeConfirmation = requestResponse.route_confirmation,
                        suggestedAction = requestResponse.suggested_action,
                        message = requestResponse.message?.takeIf { it.isNotBlank() }
                            ?: requestResponse.route_confirmation,
                        errorMessage = null
                    )
                }

                // Signing runs in the same coroutine, so its failures reach the catch below.
                confirmInitialDeviceSignature(
                    requestId = initialRequestId,
                    requestToken = initialRequestToken,
                    deviceId = initialDeviceId,
                    signaturePayload = initialSignaturePayload
                )
            } catch (e: Exception) {
                Log.e("DEVICE_ADDITION", "Device addition start failed", e)
                // Example: if the start call succeeded but signing failed, requestId is set and
                // the stage stays STARTING; if the start call itself failed, the user returns to
                // DETAILS with the form intact.
                val currentRequestId = _uiState.value.requestId.orEmpty()
                val failedStage = if (currentRequestId.isNotBlank()) {
                    DeviceAdditionStage.STARTING
                } else {
                    DeviceAdditionStage.DETAILS
                }
                // Only DeviceFlowException carries route hints; for other exceptions the values
                // already in the state are kept.
                val flowException = e as? DeviceFlowException
                _uiState.update {
                    it.copy(
                        stage = failedStage,
                        isBusy = false,
                        canChangeRoute = flowException?.canChangeRoute ?: it.canChangeRoute,
                        suggestedAction = flowException?.suggestedAction ?: it.suggestedAction,
                        routeConfirmation = flowException?.routeConfirmation ?: it.routeConfirmation,
                        errorMessage = e.message
                            ?: "לא ניתן להתחיל את תהליך הוספת הטלפון.",
                        message = null
                    )
                }
            }
        }
    }

    /**
     * Called after the user acknowledges the phone-verified dialog. It hides the dialog, marks
     * finalizing and runs the workflow's final signature. A null payload makes finalization ask
     * the server for a fresh final challenge.
     */
    fun acknowledgePhoneVerificationAndContinue() {
        val isReplacementWorkflow = isReplacementWorkflow(_uiState.value)

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.FINALIZING,
                replacementStep = if (isReplacementWorkflow) DeviceReplacementStep.FINALIZING else it.replacementStep,
                phoneVerifiedDialogVisible = false,
                isBusy = true,
                isPolling = false,
                message = if (isReplacementWorkflow) {
                    "אימות המספר הושלם. בודק את תקופת ההגנה ומשלים את החלפת הטלפון."
                } else {
                    "אימות המספר הושלם. משלים את הוספת הטלפון."
                },
                errorMessage = null
            )
        }

        // The state change above happens before the coroutine starts, so the dialog closes at once
        // while the network work follows.
        viewModelScope.launch {
            acknowledgePhoneVerificationAndContinueWork(isReplacementWorkflow = isReplacementWorkflow)
        }
    }

    // After the "phone verified" dialog the flow goes on to the final signature of its workflow.
    private suspend fun acknowledgePhoneVerificationAndContinueWork(isReplacementWorkflow: Boolean) {
        if (isReplacementWorkflow) {
            finalizeDeviceReplacement(statusSignaturePayload = null)
        } else {
            finalizeDeviceAddition(statusSignaturePayload = null)
        }
    }

    /**
     * Asks the server to restart approval by an existing phone for the current addition request.
     * On success polling resumes; on failure the retry option is offered again.
     */
    fun retryExistingDeviceApproval() {
        val state = _uiState.value
        val requestId = state.requestId.orEmpty().trim()
        val requestToken = state.requestToken.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים לניסיון אימות נוסף")
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    canRetryExistingDeviceApproval = false,
                    isBusy = true,
                    isPolling = false,
                    message = "מתחיל ניסיון אימות נוסף מול טלפון פעיל בחשבונך",
                    errorMessage = null
                )
            }

            try {
                val response = api.retryDeviceAdditionExistingDeviceApproval(
                    DeviceAdditionRequestReference(
                        request_id = requestId,
                        request_token = requestToken,
                        device_id = deviceId
                    )
                )

                // Only the HTTP status is checked and the body is not read; the next poll reports
                // the resulting server status.
                if (!response.isSuccessful) {
                    throw responseFlowException(response, "לא ניתן להתחיל ניסיון אימות נוסף")
                }

                _uiState.update {
                    it.copy(
                        canRetryExistingDeviceApproval = false,
                        isBusy = false,
                        isPolling = true,
                        message = "מתבצע אימות מול טלפון פעיל בחשבונך",
                        errorMessage = null
                    )
                }
                startStatusPolling()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        canRetryExistingDeviceApproval = true,
                        isBusy = false,
                        isPolling = false,
                        message = null,
                        errorMessage = e.message ?: "לא ניתן להתחיל ניסיון אימות נוסף"
                    )
                }
            }
        }
    }


    /**
     * Dispatches on the workflow, because addition and replacement use different retry endpoints
     * and store the flash-call details in different places.
     */
    fun retryFlashCall() {
        if (isReplacementWorkflow()) {
            retryDeviceReplacementFlashCall()
        } else {
            retryDeviceAdditionFlashCall()
        }
    }

    /**
     * Requests another flash call for the addition request, stores the new call details through
     * IncomingCallReceiver and restarts polling, which opens a new 20-second window for the new
     * verification id.
     */
    private fun retryDeviceAdditionFlashCall() {
        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("בקשת הוספת המכשיר אינה זמינה לניסיון נוסף.")
            return
        }

        viewModelScope.launch {
            // Polling is stopped and the window cleared, including the timed-out id, before the
            // new call, so the old deadline cannot fail the new verification. The receiver's
            // pending state is cleared for the same reason.
            pollingJob?.cancel()
            clearFlashCallWindow()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                appContext,
                "device_addition_flash_call_retry_start"
            )

            _uiState.update {
                it.copy(
                    canRetryFlashCall = false,
                    isBusy = true,
                    errorMessage = null,
                    message = "מבקש שיחת אימות נוספת."
                )
            }

            try {
                val response = api.retryDeviceAdditionFlashCall(
                    RetryDeviceAdditionFlashCallRequest(
                        addition_request_id = requestId,
                        request_token = requestToken,
                        device_id = deviceId
                    )
                )
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשלוח שיחת אימות נוספת."))
                }

                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור שיחת האימות הנוספת.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשלוח שיחת אימות נוספת.")
                }

                val phoneVerificationRequestId = body.phone_verification_request_id.orEmpty()
                val phoneNumber = body.phone_number ?: currentState.phoneNumber
                val gatewayPhoneNumber = body.gateway_phone_number.orEmpty()
                val nonce = body.nonce.orEmpty()
                // saveFlashCallState registers the new window and throws when the verification id,
                // phone, gateway or nonce is missing, which sends the flow to the retry state in
                // the catch below.
                saveFlashCallState(
                    requestId = requestId,
                    requestToken = requestToken,
                    phoneVerificationRequestId = phoneVerificationRequestId,
                    phoneNumber = phoneNumber,
                    gatewayPhoneNumber = gatewayPhoneNumber,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = body.verification_expires_at,
                )

                // status PHONE_VERIFICATION_PENDING with canRetryFlashCall false is exactly what
                // isFlashCallWaiting tests, so the restarted poll loop applies the flash-call
                // deadline.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        status = body.status ?: "PHONE_VERIFICATION_PENDING",
                        nextStep = "WAIT_FOR_FLASH_CALL",
                        phoneVerificationRequestId = body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        flashCallNonce = body.nonce,
                        flashCallExpiresAt = body.verification_expires_at,
                        canRetryFlashCall = false,
                        isBusy = false,
                        isPolling = true,
                        message = "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה.",
                        errorMessage = null,
                    )
                }

                startStatusPolling()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        canRetryFlashCall = true,
                        isBusy = false,
                        isPolling = false,
                        message = null,
                        errorMessage = e.message ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }
            }
        }
    }


    /**
     * Replacement version of the flash-call retry. It writes the new call details to the
     * phone_verification_state preferences itself instead of going through IncomingCallReceiver.
     */
    private fun retryDeviceReplacementFlashCall() {
        val currentState = _uiState.value

        val replacementRequestId =
            currentState.requestId.orEmpty().trim()

        val replacementToken =
            currentState.requestToken.orEmpty().trim()

        val deviceId =
            currentState.deviceId.orEmpty().trim()

        if (
            replacementRequestId.isBlank() ||
            replacementToken.isBlank() ||
            deviceId.isBlank()
        ) {
            updateError("בקשת החלפת המכשיר אינה זמינה לניסיון נוסף.")
            return
        }

        viewModelScope.launch {
            pollingJob?.cancel()

            clearFlashCallWindow()

            IncomingCallReceiver.clearPendingPhoneVerificationState(
                context = appContext,
                reason = "device_replacement_flash_call_retry_start"
            )

            _uiState.update {
                it.copy(
                    canRetryFlashCall = false,
                    isBusy = true,
                    message = "מבקש שיחת אימות נוספת למספר הראשי של המכשיר הישן.",
                    errorMessage = null
                )
            }

            try {
                val request = RetryDeviceReplacementFlashCallRequest(
                    replacement_request_id = replacementRequestId,
                    replacement_token = replacementToken,
                    device_id = deviceId
                )

                val response = api.retryDeviceReplacementFlashCall(request)

                // A non-2xx response, an empty body and success=false all go through the same
                // catch path, which restores the retry and clears the warning.
                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = response,
                            fallbackMessage = "לא ניתן לשלוח שיחת אימות נוספת."
                        )
                    )
                }

                val body = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור שיחת האימות הנוספת.")

                // A blank server message is replaced by the fallback text, the same as a missing
                // one.
                if (!body.success) {
                    throw Exception(
                        body.message?.ifBlank {
                            "לא ניתן לשלוח שיחת אימות נוספת."
                        } ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }

                val nextPhoneVerificationRequestId =
                    body.phone_verification_request_id.orEmpty()

                // Throws when any required detail is blank, which ends in the catch below with the
                // retry offered again.
                saveReplacementFlashCallState(
                    replacementRequestId = replacementRequestId,
                    replacementToken = replacementToken,
                    phoneVerificationRequestId = nextPhoneVerificationRequestId,
                    phoneNumber = body.phone_number ?: currentState.phoneNumber,
                    gatewayPhoneNumber = body.gateway_phone_number.orEmpty(),
                    deviceId = deviceId,
                    nonce = body.nonce.orEmpty(),
                    expiresAt = body.verification_expires_at
                )

                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,

                        status = body.status ?: "PHONE_VERIFICATION_PENDING",
                        nextStep = "WAIT_FOR_PHONE_VERIFICATION",

                        phoneVerificationRequestId =
                            body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        flashCallNonce = body.nonce,
                        flashCallExpiresAt = body.verification_expires_at,

                        canRetryFlashCall = false,

                        isBusy = false,
                        isPolling = true,

                        message =
                            "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה.",

                        errorMessage = null
                    )
                }

                startStatusPolling()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        canRetryFlashCall = true,
                        isBusy = false,
                        isPolling = false,
                        message = null,
                        errorMessage =
                            error.message
                                ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }
            }
        }
    }

    /**
     * Email authorisation exists only in re-enrollment; the other workflows get an error instead
     * of a server request.
     */
    fun resendEmail() {
        if (!isReenrollmentWorkflow()) {
            updateError(
                "אישור במייל אינו חלק מתהליך הוספה או החלפה של טלפון. יש להמשיך באפליקציה באמצעות אימות המספר והחתימה במכשיר."
            )
            return
        }

        requestDeviceReenrollmentEmailAuthorization()
    }

    /**
     * Asks the server to send the re-enrollment email again, together with this installation's
     * current public key and Android id. Polling restarts after both success and failure, so a
     * failed resend does not stop the status checks.
     */
    private fun requestDeviceReenrollmentEmailAuthorization() {
        val state = _uiState.value
        val requestId = state.requestId.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()

        if (requestId.isBlank() || deviceId.isBlank()) {
            updateError("בקשת ההפעלה מחדש אינה זמינה. יש להתחיל את התהליך מחדש.")
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isBusy = true,
                    message = "שולח מחדש את מייל האימות להפעלה מחדש.",
                    errorMessage = null,
                    canResendEmail = false
                )
            }

            try {
                CryptoManager.generateKeyPairIfNeeded()
                val newPublicKey = CryptoManager.getPublicKey()
                val identity = DeviceIdentityProvider.getDeviceIdentity(
                    appContext,
                    null
                )

                val response = api.requestDeviceReenrollmentEmailAuthorization(
                    DeviceReenrollmentEmailAuthorizationRequest(
                        requestId = requestId,
                        userId = deviceId,
                        newPublicKey = newPublicKey,
                        newDeviceAndroidId = identity.androidId
                    )
                )

                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשלוח כרגע את מייל האימות."))
                }

                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בשליחת מייל האימות.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשלוח כרגע את מייל האימות.")
                }

                _uiState.update {
                    it.copy(
                        isBusy = false,
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        message = body.message?.takeIf { message -> message.isNotBlank() } ?: "נשלח מייל לאימות ההפעלה מחדש.",
                        canResendEmail = true,
                        isPolling = true,
                        errorMessage = null
                    )
                }

                startStatusPolling()
            } catch (e: Exception) {
                Log.e("DEVICE_ADDITION", "Device reenrollment email request failed", e)
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        message = null,
                        errorMessage = e.message ?: "לא ניתן לשלוח כרגע את מייל האימות.",
                        canResendEmail = true,
                        isPolling = true
                    )
                }
                startStatusPolling()
            }
        }
    }

    /**
     * Manual refresh: shows progress and restarts polling only when the refresh reports that the
     * request still needs watching. With showBusy true, addition and replacement errors return
     * false, so a failed manual refresh does not restart the loop.
     */
    fun refreshStatus() {
        viewModelScope.launch {
            val updated = refreshStatusInternal(showBusy = true)
            if (updated) {
                startStatusPolling()
            }
        }
    }

    /**
     * Resumes finalization after the user grants the critical permissions. It does nothing unless
     * the permission gate is open, and it keeps the gate open while any requirement is still
     * missing.
     */
    fun continueFinalizationAfterPermissions() {
        val currentState = _uiState.value

        if (!currentState.finalizationPermissionGateRequired) {
            return
        }

        // The requirements are checked again here, so the gate stays open until every critical
        // requirement reports granted.
        if (!CriticalPermissionManager.allCriticalRequirementsGranted(appContext)) {
            _uiState.update {
                it.copy(
                    isBusy = false,
                    isPolling = false,
                    message = "יש להשלים את כל הרשאות האבטחה הקריטיות לפני הפעלת הטלפון החדש.",
                    errorMessage = null,
                    finalizationPermissionGateRequired = true
                )
            }
            return
        }

        _uiState.update {
            it.copy(
                message = "ההרשאות הושלמו. ממשיך להפעלה המאובטחת של הטלפון החדש.",
                errorMessage = null,
                finalizationPermissionGateRequired = false
            )
        }

        // retryFinalization checks the permissions once more, then either waits for a running
        // security delay or runs the workflow's finalization.
        retryFinalization()
    }

    /**
     * Returns true when a critical requirement is missing: polling is cancelled and the state
     * shows the permission gate. Returns false with no side effects when everything is granted, so
     * callers use it as a guard clause.
     */
    private fun requireCriticalPermissionsBeforeFinalization(
        isReplacement: Boolean
    ): Boolean {
        if (CriticalPermissionManager.allCriticalRequirementsGranted(appContext)) {
            return false
        }

        pollingJob?.cancel()

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.FINALIZING,
                replacementStep = if (isReplacement) {
                    DeviceReplacementStep.FINALIZING
                } else {
                    it.replacementStep
                },
                message = "לפני הפעלת הטלפון החדש יש להשלים את הרשאות האבטחה הנדרשות באפליקציית וריפרו",
                errorMessage = null,
                isBusy = false,
                isPolling = false,
                finalizationPermissionGateRequired = true
            )
        }

        return true
    }

    /**
     * Runs the finalization of the current workflow again. Re-enrollment skips both the permission
     * gate and the security-delay check; addition and replacement pass the gate first and wait for
     * a running security delay instead of signing.
     */
    fun retryFinalization() {
        val state = _uiState.value
        val reenrollmentWorkflow = isReenrollmentWorkflow(state)
        val replacementWorkflow = isReplacementWorkflow(state)

        if (!reenrollmentWorkflow && requireCriticalPermissionsBeforeFinalization(replacementWorkflow)) {
            return
        }

        // While the security delay is still running, only go back to waiting and resume polling.
        if (state.securityWaitRequired && !state.securityWaitCompleted && !reenrollmentWorkflow) {
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                    replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                    isBusy = false,
                    message = "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                    errorMessage = null,
                )
            }
            startStatusPolling()
            return
        }

        val hasRequestIds = !state.requestId.isNullOrBlank() && !state.deviceId.isNullOrBlank()
        // Re-enrollment records hold no token, so only the ids are required for it.
        val hasRequiredToken = reenrollmentWorkflow || !state.requestToken.isNullOrBlank()
        if (!hasRequestIds || !hasRequiredToken) {
            updateError(
                when {
                    reenrollmentWorkflow -> "חסרים פרטים להשלמת ההפעלה מחדש."
                    replacementWorkflow -> "חסרים פרטים להשלמת החלפת המכשיר."
                    else -> "חסרים פרטים להשלמת הוספת המכשיר."
                }
            )
            return
        }

        // The previous finalization job is cancelled and replaced, so a manual retry takes over
        // from an automatic finalization instead of running beside it.
        finalizationJob?.cancel()
        finalizationJob = viewModelScope.launch {
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    isBusy = true,
                    message = when {
                        reenrollmentWorkflow -> "מנסה שוב להשלים את ההפעלה מחדש באמצעות חתימה קריפטוגרפית מהמכשיר."
                        replacementWorkflow -> "מנסה שוב להשלים את האישור הקריפטוגרפי של החלפת המכשיר."
                        else -> "מנסה שוב להשלים את האישור הקריפטוגרפי של המכשיר החדש."
                    },
                    errorMessage = null,
                    replacementStep = if (replacementWorkflow || reenrollmentWorkflow) DeviceReplacementStep.FINALIZING else it.replacementStep,
                )
            }
            if (reenrollmentWorkflow) {
                finalizeDeviceReenrollment()
            } else if (replacementWorkflow) {
                finalizeDeviceReplacement(statusSignaturePayload = null)
            } else {
                finalizeDeviceAddition(statusSignaturePayload = null)
            }
        }
    }

    /**
     * Cancels the current addition or replacement on the server and, once confirmed, clears the
     * persisted and receiver state and shows a terminal screen. Re-enrollment cannot be cancelled,
     * and a flow with no server request is abandoned locally.
     */
    fun cancelRequest() {
        val currentState = _uiState.value
        val requestId = currentState.requestId?.trim().orEmpty()
        val requestToken = currentState.requestToken?.trim().orEmpty()
        val deviceId = currentState.deviceId?.trim().orEmpty()
        val isReplacement = isReplacementWorkflow(currentState)

        // Refused whenever the lock is set or the workflow is re-enrollment, whether or not a
        // request id exists.
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || isReenrollmentWorkflow(currentState)) {
            updateError(
                "לא ניתן לבטל את דרישת ההפעלה מחדש מהמכשיר. יש להשלים את אימות המייל והחתימה הקריפטוגרפית."
            )
            return
        }

        if (requestId.isBlank()) {
            abandonLocalState()
            return
        }

        // The cancel call needs the request token and device id; with either missing nothing is
        // sent.
        if (requestToken.isBlank() || deviceId.isBlank()) {
            updateError(
                if (isReplacement) {
                    "חסרים פרטים לביטול בקשת החלפת המכשיר."
                } else {
                    "חסרים פרטים לביטול בקשת הוספת המכשיר."
                }
            )
            return
        }

        viewModelScope.launch {
            pollingJob?.cancel()
            finalizationJob?.cancel()

            _uiState.update {
                it.copy(
                    errorMessage = null,
                    message = if (isReplacement) {
                        "מבטל את בקשת החלפת המכשיר."
                    } else {
                        "מבטל את בקשת הוספת המכשיר."
                    }
                )
            }

            try {
                val cancelMessage: String

                // Replacement needs success=true in the body; addition only needs a 2xx status and
                // takes its message from the body when present.
                if (isReplacement) {
                    val response = api.cancelDeviceReplacement(
                        CancelDeviceReplacementRequest(
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = deviceId,
                            reason = "USER_CANCELLED"
                        )
                    )

                    if (!response.isSuccessful) {
                        throw Exception(
                            responseErrorMessage(response, "ביטול בקשת החלפת המכשיר נכשל.")
                        )
                    }

                    val body = response.body()
                    if (body == null || !body.success) {
                        throw Exception(
                            body?.message?.takeIf { it.isNotBlank() }
                                ?: "ביטול בקשת החלפת המכשיר נכשל."
                        )
                    }

                    cancelMessage = body.message?.takeIf { it.isNotBlank() }
                        ?: "בקשת החלפת המכשיר בוטלה."
                } else {
                    val response = api.cancelDeviceAddition(
                        CancelDeviceAdditionRequest(
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = deviceId
                        )
                    )

                    if (!response.isSuccessful) {
                        throw Exception(
                            responseErrorMessage(response, "ביטול בקשת הוספת המכשיר נכשל.")
                        )
                    }

                    cancelMessage = response.body()?.message?.takeIf { it.isNotBlank() }
                        ?: "בקשת הוספת המכשיר בוטלה."
                }

                // Local state is cleared only after the server accepted the cancel.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    if (isReplacement) {
                        "device_replacement_cancelled"
                    } else {
                        "device_addition_cancelled"
                    }
                )

                // The fresh state keeps only the workflow type, the terminal stage and the
                // message. The entry context and its device action token are gone, so starting
                // again requires a new entry context through begin.
                _uiState.value = DeviceAdditionUiState(
                    workflowType = if (isReplacement) {
                        "REPLACEMENT"
                    } else {
                        "ADDITION"
                    },
                    replacementStep = if (isReplacement) {
                        DeviceReplacementStep.TERMINAL
                    } else {
                        DeviceReplacementStep.NONE
                    },
                    stage = DeviceAdditionStage.TERMINAL,
                    message = cancelMessage
                )
            } catch (error: Exception) {
                // On failure the request and its persisted record remain, so the user can try the
                // cancel again; the jobs cancelled above are not restarted.
                updateError(
                    error.message
                        ?: if (isReplacement) {
                            "ביטול בקשת החלפת המכשיר נכשל."
                        } else {
                            "ביטול בקשת הוספת המכשיר נכשל."
                        }
                )
            }
        }
    }

    /**
     * Applies a completed flow to the app session: stores the user id, the last login email and
     * the trusted device identity, and saves the access token only when one came back and no new
     * login is required. Returns true when the app can continue signed in, false otherwise or when
     * nothing is complete.
     */
    fun activateCompletedDevice(): Boolean {
        val snapshot = _uiState.value
        val completion = snapshot.completion ?: return false

        val accessToken = completion.token.orEmpty().trim()

        // The completion dialog is hidden before the session is updated, on both outcomes.
        _uiState.update {
            it.copy(completionDialogVisible = false)
        }

        val userId = completion.userId.orEmpty().trim()
        // The email comes from the entry context, else from the email key of the persisted
        // request; both are trimmed and lower-cased.
        val email = snapshot.entryContext?.email
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("email", null)
                ?.trim()
                ?.lowercase(Locale.US)
                .orEmpty()

        // AuthRepository is initialised before any of its save calls below.
        AuthRepository.init(appContext)

        if (userId.isNotBlank()) {
            SessionManager.saveUserId(appContext, userId)
        }

        if (email.isNotBlank()) {
            SessionManager.saveLastLoginEmail(appContext, email)
        }

        // The trusted identity is saved before the token check, so the device is recorded even
        // when the user has to sign in again.
        AuthRepository.saveTrustedDeviceIdentity(
            context = appContext,
            trustedDeviceIdentityId = completion.identityId?.trim()?.takeIf { it.isNotBlank() },
            trustedDeviceToken = completion.trustedDeviceToken,
            registeredPhoneNumber = completion.phoneNumber,
            keyAlias = "verifro_device_key_v1",
            persistFlagsImmediately = true
        )

        if (accessToken.isNotBlank() && !completion.requiresLoginAgain) {
            AuthRepository.saveToken(accessToken)

            // The restore marker refresh runs on the IO dispatcher and is not awaited; the method
            // returns true before it finishes.
            viewModelScope.launch(Dispatchers.IO) {
                RestoreReenrollmentManager.refreshRestoreMarkerIfAuthenticated(
                    context = appContext,
                    force = true
                )
            }

            // The persisted request is cleared on both paths, so a completed flow is not offered
            // for resumption at the next start.
            clearPersistedRequest()
            return true
        }

        clearPersistedRequest()
        return false
    }

    /**
     * Drops the flow locally without contacting the server: jobs, persisted request, receiver
     * state and UI state are all reset. Refused while a re-enrollment is locked or has an open
     * request.
     */
    fun abandonLocalState() {
        val state = _uiState.value
        if (
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (isReenrollmentWorkflow(state) && !state.requestId.isNullOrBlank())
        ) {
            updateError("לא ניתן לצאת מתהליך ההפעלה מחדש עד להשלמתו.")
            return
        }

        pollingJob?.cancel()
        finalizationJob?.cancel()
        clearPersistedRequest()
        IncomingCallReceiver.clearPendingPhoneVerificationState(
            appContext,
            "device_addition_local_state_cleared"
        )
        _uiState.value = DeviceAdditionUiState()
    }

    /**
     * Clears re-enrollment leftovers only when the lock has already been released; with the lock
     * set nothing happens, so a locked request cannot be discarded this way.
     */
    fun discardServerRejectedReenrollmentState() {
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)) return

        val state = _uiState.value
        val persistedType = readPersistedRequest()?.workflowType
        // Acts only when the state or the persisted record is a re-enrollment, so addition and
        // replacement data are left alone.
        if (!isReenrollmentWorkflow(state) && persistedType != "REENROLLMENT") return

        pollingJob?.cancel()
        finalizationJob?.cancel()
        clearPersistedRequest()
        IncomingCallReceiver.clearPendingPhoneVerificationState(
            appContext,
            "server_rejected_reenrollment_state_cleared"
        )
        _uiState.value = DeviceAdditionUiState()
    }

    fun dismissError() {
        _uiState.update {
            it.copy(
                errorMessage = null
            )
        }
    }

    // Loads the account's active devices for the chosen replacement or reenrollment action
    // and moves the flow to the matching next step.
    private fun loadReplacementDevices(
        presetOldDeviceAvailable: Boolean? = null,
        selectedAction: String
    ) {
        val entryContext = _uiState.value.entryContext
        // preferredSourceDeviceId, when set, names the device expected in the server's list; a
        // match lets the flow skip manual selection.
        val sourceDeviceId = entryContext?.preferredSourceDeviceId?.trim()?.takeIf { it.isNotBlank() }
        val normalizedAction = selectedAction.trim().uppercase(Locale.US)
        val isReenrollmentFlow = normalizedAction == "REENROLL_EXISTING_DEVICE"
        // Only the two device routes are valid here; addition never loads this list.
        if (normalizedAction != "REPLACE_EXISTING_DEVICE" && normalizedAction != "REENROLL_EXISTING_DEVICE") {
            updateError("מסלול הפעולה שנבחר אינו תקין.")
            return
        }
        val token = entryContext?.deviceActionToken?.takeIf { it.isNotBlank() }
        if (token == null) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        // The loading step is published first, then the list is fetched in the same coroutine.
        viewModelScope.launch {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.ACTION_SELECTION,
                    selectedAction = normalizedAction,
                    workflowType = if (isReenrollmentFlow) "REENROLLMENT" else "REPLACEMENT",
                    replacementStep = DeviceReplacementStep.LOADING_ACTIVE_DEVICES,
                    isBusy = true,
                    message = if (isReenrollmentFlow) {
                        "בודק איזה טלפון קיים זוהה להתקנה מחדש."
                    } else {
                        "טוען את המכשירים הפעילים בחשבון."
                    },
                    errorMessage = null
                )
            }

            try {
                // The device action token from the entry context authorises the list, and the
                // action tells the server which route the list is for.
                val response = api.getActiveDevicesForReplacement(
                    DeviceReplacementActionRequest(
                        device_action_token = token,
                        action = normalizedAction
                    )
                )
                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response,
                            fallbackMessage = if (isReenrollmentFlow) {
                                "לא ניתן לזהות בבטחה את הטלפון להתקנה מחדש."
                            } else {
                                "לא ניתן לקבל את רשימת המכשירים הפעילים."
                            }
                        )
                    )
                }
                val body = response.body() ?: throw Exception(
                    "השרת החזיר תשובה ריקה עבור רשימת המכשירים."
                )
                if (!body.success) {
                    throw Exception(
                        body.message?.takeIf { it.isNotBlank() } ?: if (isReenrollmentFlow) {
                            "לא ניתן לזהות בבטחה את הטלפון להתקנה מחדש."
                        } else {
                            "לא ניתן לקבל את רשימת המכשירים הפעילים."
                        }
                    )
                }
                // An empty list counts as failure, because the device routes need a device to
                // replace or re-enroll.
                if (body.devices.isEmpty()) {
                    throw Exception(
                        if (isReenrollmentFlow) {
                            "לא נמצא טלפון פעיל שניתן לזהות בבטחה להתקנה מחדש."
                        } else {
                            "לא נמצא בחשבון מכשיר פעיל שניתן להחליף."
                        }
                    )
                }
                // The expected id may match either the database id or the device id of a listed
                // device.
                val matchingSourceDevice = sourceDeviceId
                    ?.let { expectedId ->
                        body.devices.firstOrNull { device ->
                            device.database_id?.trim() == expectedId || device.device_id.trim() == expectedId
                        }
                    }
                // Whenever the expected device is found, the list shown is that device alone;
                // re-enrollment then starts at once, and replacement goes straight to the
                // old-device availability question.
                val shouldSkipDeviceList = matchingSourceDevice != null &&
                    (
                        isReenrollmentFlow ||
                        entryContext?.restoreReenrollment == true ||
                        !isReenrollmentFlow
                    )
                val availableDevices = if (shouldSkipDeviceList) listOf(matchingSourceDevice!!) else body.devices
                val canAutoStartDirectReenrollment =
                    isReenrollmentFlow && shouldSkipDeviceList
                _uiState.update {
                    it.copy(
                        stage = if (canAutoStartDirectReenrollment) DeviceAdditionStage.STARTING else DeviceAdditionStage.DETAILS,
                        selectedAction = normalizedAction,
                        workflowType = if (isReenrollmentFlow) "REENROLLMENT" else "REPLACEMENT",
                        replacementStep = if (canAutoStartDirectReenrollment) {
                            DeviceReplacementStep.STARTING
                        } else if (shouldSkipDeviceList) {
                            DeviceReplacementStep.OLD_DEVICE_AVAILABILITY
                        } else {
                            DeviceReplacementStep.SELECT_SOURCE_DEVICE
                        },
                        availableReplacementReasons = if (isReenrollmentFlow) emptyList() else body.available_replacement_reasons,
                        unavailableReplacementReasons = if (isReenrollmentFlow) {
                            emptyList()
                        } else {
                            body.unavailable_replacement_reasons
                        },
                        replacementDevices = availableDevices,
                        selectedSourceDeviceId = matchingSourceDevice?.database_id ?: matchingSourceDevice?.device_id,
                        selectedSourceDevice = matchingSourceDevice,
                        oldDeviceAvailable = if (isReenrollmentFlow) {
                            null
                        } else {
                            // A preset from the caller wins. Otherwise a restore entry presumes
                            // the old device unavailable, and a plain entry leaves the question
                            // open as null. Re-enrollment has no availability choice.
                            presetOldDeviceAvailable ?: if (entryContext?.restoreReenrollment == true) false else null
                        },
                        replacementReason = null,
                        replacementReasonDetails = "",
                        isBusy = canAutoStartDirectReenrollment,
                        message = when {
                            canAutoStartDirectReenrollment ->
                                "זוהה הטלפון הקיים \"${matchingSourceDevice?.description.orEmpty()}\". פותח הפעלה מחדש מאובטחת."
                            // When re-enrollment could not pin the expected device, the user picks
                            // from the full list, with the server's message or a fallback text.
                            isReenrollmentFlow ->
                                body.message?.takeIf { message -> message.isNotBlank() }
                                    ?: "VeriFro לא הצליחה לזהות בבטחה את הטלפון להתקנה מחדש. יש להשתמש במסלול החלפה."
                            entryContext?.restoreReenrollment == true && matchingSourceDevice != null ->
                                "זוהה שמכשיר המקור הוא \"${matchingSourceDevice.description}\". המשך בהפעלה מחדש ובחר כינוי חדש לטלפון הנוכחי."
                            shouldSkipDeviceList ->
                                "האם הטלפון \"${matchingSourceDevice?.description.orEmpty()}\" זמין כעת?"
                            else -> body.message?.takeIf { message -> message.isNotBlank() }
                                ?: "בחר מכשיר פעיל אחד שברצונך להחליף."
                        },
                        errorMessage = null
                    )
                }
                // startDeviceReenrollment reads the selection from the state written just above,
                // which is why it runs after the update.
                if (canAutoStartDirectReenrollment) {
                    startDeviceReenrollment()
                }
            } catch (e: Exception) {
                Log.e(
                    "DEVICE_ADDITION",
                    if (isReenrollmentFlow) "Loading active devices for reenrollment failed" else "Loading active devices for replacement failed",
                    e
                )
                // On any failure the flow returns to the action list with no replacement step, so
                // the user can pick a route again.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.ACTION_SELECTION,
                        replacementStep = DeviceReplacementStep.NONE,
                        isBusy = false,
                        message = null,
                        errorMessage = e.message ?: if (isReenrollmentFlow) {
                            "לא ניתן לזהות בבטחה את הטלפון להתקנה מחדש."
                        } else {
                            "לא ניתן לקבל את רשימת המכשירים הפעילים."
                        }
                    )
                }
            }
        }
    }

    // Signs the payload with the device key, confirms the new device with the server, then moves on
    // to flash-call verification, phone verification, or a status refresh depending on the reply.
    private suspend fun confirmInitialReplacementSignature(
        requestId: String,
        requestToken: String,
        deviceId: String,
        signaturePayload: String
    ) {
        CryptoManager.generateKeyPairIfNeeded()
        // Signs the payload exactly as issued by the server; the caller has already trimmed it.
        val signature = CryptoManager.signData(signaturePayload)

        val response = api.confirmDeviceReplacementNewDevice(
            ConfirmDeviceReplacementNewDeviceRequest(
                requestId,
                requestToken,
                deviceId,
                signature
            )
        )

        if (!response.isSuccessful) {
            throw Exception(
                responseErrorMessage(
                    response,
                    "אישור הטלפון החדש בתהליך ההחלפה נכשל."
                )
            )
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור הטלפון החדש.")

        if (!body.success) {
            throw Exception(
                body.message?.takeIf { msg -> msg.isNotBlank() }
                    ?: "אישור הטלפון החדש בתהליך ההחלפה נכשל."
            )
        }

        // A missing status becomes an empty string, and the status is upper-cased before every
        // comparison below.
        val status = (body.status ?: "").trim().uppercase(Locale.US)

        _uiState.update {
            it.copy(
                status = status,
                nextStep = body.next_step,
                pairingRequired = body.pairing_required,
                pairingCode = body.pairing_code,
                pairingUri = body.pairing_uri,
                pairingCodeLength = body.pairing_code_length,
                message = body.message?.takeIf { msg -> msg.isNotBlank() } ?: it.message,
                errorMessage = null
            )
        }

        // A flash call is awaited only when the server supplied the verification id, the gateway
        // number and the nonce together.
        if (status == "PHONE_VERIFICATION_PENDING" &&
            !body.phone_verification_request_id.isNullOrBlank() &&
            !body.gateway_phone_number.isNullOrBlank() &&
            !body.nonce.isNullOrBlank()
        ) {
            // Stores the call details and registers the 20-second window before polling starts, so
            // the first pass already sees a deadline.
            saveReplacementFlashCallState(
                replacementRequestId = requestId,
                replacementToken = requestToken,
                phoneVerificationRequestId = body.phone_verification_request_id ?: "",
                phoneNumber = body.phone_number ?: _uiState.value.phoneNumber,
                gatewayPhoneNumber = body.gateway_phone_number ?: "",
                deviceId = deviceId,
                nonce = body.nonce ?: "",
                expiresAt = body.verification_expires_at
            )

            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                    replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                    phoneVerificationRequestId = body.phone_verification_request_id,
                    gatewayPhoneNumber = body.gateway_phone_number,
                    flashCallNonce = body.nonce,
                    flashCallExpiresAt = body.verification_expires_at,
                    message =
                        "נשלחה שיחת אימות לאותו מספר שהיה משויך לטלפון הישן. אין צורך לענות לשיחה."
                )
            }

            startStatusPolling()
            return
        }

        // An approved old device moves on to phone verification only if the user said the old
        // device is available; otherwise the status refresh below decides.
        if (status == "OLD_DEVICE_APPROVED" && _uiState.value.oldDeviceAvailable == true) {
            startDeviceReplacementPhoneVerificationInternal()
            return
        }

        // Fallback: the status endpoint is asked, and polling starts only when the reported status
        // still needs watching.
        if (refreshDeviceReplacementStatusInternal(showBusy = false)) {
            startStatusPolling()
        }
    }

    /**
     * Starts phone verification for the replacement after the old device approved, then waits for
     * the flash call. Network failures are thrown to the caller, which catches them.
     */
    private suspend fun startDeviceReplacementPhoneVerificationInternal() {
        val current = _uiState.value
        val replacementRequestId = current.requestId.orEmpty().trim()
        val replacementToken = current.requestToken.orEmpty().trim()
        val replacementDeviceId = current.deviceId.orEmpty().trim()

        // Missing ids are reported as an error without a server call.
        if (replacementRequestId.isBlank() || replacementToken.isBlank() || replacementDeviceId.isBlank()) {
            updateError("חסרים פרטים להתחלת אימות מספר הטלפון.")
            return
        }

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.STARTING,
                replacementStep = DeviceReplacementStep.STARTING,
                isBusy = true,
                message = "האישור מהטלפון הישן התקבל. מתחיל אימות אוטומטי של אותו מספר בטלפון החדש.",
                errorMessage = null
            )
        }

        val response = api.startDeviceReplacementPhoneVerification(
            DeviceReplacementRequestReference(
                request_id = replacementRequestId,
                device_replacement_token = replacementToken,
                device_id = replacementDeviceId
            )
        )
        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את אימות מספר הטלפון."))
        }
        val body = response.body()
        if (body == null) {
            throw Exception("השרת החזיר תשובה ריקה בתחילת אימות המספר.")
        }
        if (!body.success) {
            // ifBlank { null } turns a blank message into null, so the fallback text is used.
            throw Exception(body.message?.ifBlank { null } ?: "לא ניתן להתחיל את אימות מספר הטלפון.")
        }

        val verificationRequestId = body.phone_verification_request_id
        val nonce = body.nonce
        // Missing call details are not an error: the status endpoint is asked instead and polling
        // follows whatever it reports.
        if (verificationRequestId.isNullOrBlank() || body.gateway_phone_number.isNullOrBlank() || nonce.isNullOrBlank()) {
            // Flash call details are not available yet; fall back to a status refresh.
            if (refreshDeviceReplacementStatusInternal(showBusy = false)) {
                startStatusPolling()
            }
            return
        }

        saveReplacementFlashCallState(
            replacementRequestId = replacementRequestId,
            replacementToken = replacementToken,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = body.phone_number ?: current.phoneNumber,
            gatewayPhoneNumber = body.gateway_phone_number.orEmpty(),
            deviceId = replacementDeviceId,
            nonce = nonce,
            expiresAt = body.verification_expires_at
        )

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                status = body.status ?: "PHONE_VERIFICATION_PENDING",
                nextStep = body.next_step ?: "WAIT_FOR_PHONE_VERIFICATION",
                phoneVerificationRequestId = body.phone_verification_request_id,
                gatewayPhoneNumber = body.gateway_phone_number,
                flashCallNonce = body.nonce,
                flashCallExpiresAt = body.verification_expires_at,
                isBusy = false,
                message = body.message?.ifBlank { null } ?: "נשלחה שיחת אימות לאותו מספר שהיה בטלפון הישן. אין צורך לענות לשיחה.",
                errorMessage = null
            )
        }
        startStatusPolling()
    }

    /**
     * Addition version of the initial signature: signs the challenge and confirms this device,
     * then waits for the flash call, starts phone verification after an existing phone's approval,
     * or falls back to a status refresh.
     */
    private suspend fun confirmInitialDeviceSignature(
        requestId: String,
        requestToken: String,
        deviceId: String,
        signaturePayload: String
    ) {
        CryptoManager.generateKeyPairIfNeeded()

        val signature = CryptoManager.signData(signaturePayload)

        val response = api.confirmDeviceAdditionDevice(
            ConfirmDeviceAdditionDeviceRequest(
                requestId,
                requestToken,
                deviceId,
                signature
            )
        )

        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "אישור הטלפון החדש נכשל."))
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור הטלפון.")

        if (!body.success) {
            throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אישור הטלפון החדש נכשל.")
        }

        val status = body.status.orEmpty().trim().uppercase(Locale.US)

        // userInstruction and approvalInstruction both take the server message here; later status
        // polls replace them with the dedicated fields.
        _uiState.update {
            it.copy(
                status = status,
                nextStep = body.next_step,
                userInstruction = body.message,
                approvalInstruction = body.message,
                pairingRequired = body.pairing_required,
                pairingCode = body.pairing_code,
                pairingUri = body.pairing_uri,
                pairingCodeLength = body.pairing_code_length,
                isBusy = false,
                message = body.message?.takeIf { it.isNotBlank() } ?: it.message,
                errorMessage = null
            )
        }

        // Only these two statuses lead to an immediate next step; any other status is handed to
        // the status refresh, and polling follows its result.
        when (status) {
            "PHONE_VERIFICATION_PENDING" -> {
                val verificationRequestId = body.phone_verification_request_id
                val gatewayPhone = body.gateway_phone_number
                val nonce = body.nonce

                // The flash call can only be awaited when the server supplied all of its details.
                if (
                    verificationRequestId.isNullOrBlank() ||
                    gatewayPhone.isNullOrBlank() ||
                    nonce.isNullOrBlank()
                ) {
                    refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                        if (success) startStatusPolling()
                    }
                    return
                }

                // Stores the call details through IncomingCallReceiver and registers the window
                // before polling starts.
                saveFlashCallState(
                    requestId = requestId,
                    requestToken = requestToken,
                    phoneVerificationRequestId = verificationRequestId,
                    phoneNumber = body.phone_number ?: _uiState.value.phoneNumber,
                    gatewayPhoneNumber = gatewayPhone,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = body.verification_expires_at
                )

                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        phoneVerificationRequestId = body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        flashCallNonce = body.nonce,
                        flashCallExpiresAt = body.verification_expires_at,
                        isPolling = true,
                        message = "נשלחה שיחת אימות לטלפון החדש. אין צורך לענות לשיחה."
                    )
                }

                startStatusPolling()
            }

            "EXISTING_DEVICE_APPROVED" -> {
                startDeviceAdditionPhoneVerificationInternal()
            }

            else -> {
                refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                    if (success) startStatusPolling()
                }
            }
        }
    }

    /**
     * Asks the server to start phone verification for the new device and, when the reply carries
     * the call details, saves them and polls for the flash call. Pairing data is cleared first,
     * since the existing-device approval it served is finished.
     */
    private suspend fun startDeviceAdditionPhoneVerificationInternal() {
        val current = _uiState.value
        val requestId = current.requestId.orEmpty().trim()
        val requestToken = current.requestToken.orEmpty().trim()
        val deviceId = current.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להתחלת אימות מספר הטלפון החדש.")
            return
        }

        _uiState.update {
            it.copy(
                isBusy = true,
                stage = DeviceAdditionStage.STARTING,
                userInstruction = "השאר את המסך בטלפון החדש פתוח עד לזיהוי שיחת האימות.",
                approvalInstruction = null,
                pairingRequired = false,
                pairingCode = null,
                pairingUri = null,
                pairingCodeLength = null,
                isPolling = false,
                message = "האישור מהטלפון הקיים התקבל. מתחיל אימות אוטומטי של המספר בטלפון החדש.",
                errorMessage = null
            )
        }

        // Arguments are passed by position in the order request id, token, device id.
        val response = api.startDeviceAdditionPhoneVerification(
            DeviceAdditionRequestReference(
                requestId,
                requestToken,
                deviceId
            )
        )

        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את אימות מספר הטלפון החדש."))
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה בתחילת אימות המספר.")

        if (!body.success) {
            throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את אימות מספר הטלפון החדש.")
        }

        val verificationRequestId = body.phone_verification_request_id
        val gatewayPhone = body.gateway_phone_number
        val nonce = body.nonce

        // Missing call details are not an error: the status endpoint is asked instead and polling
        // follows whatever it reports.
        if (
            verificationRequestId.isNullOrBlank() ||
            gatewayPhone.isNullOrBlank() ||
            nonce.isNullOrBlank()
        ) {
            refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                if (success) startStatusPolling()
            }
            return
        }

        saveFlashCallState(
            requestId = requestId,
            requestToken = requestToken,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = body.phone_number ?: current.phoneNumber,
            gatewayPhoneNumber = gatewayPhone,
            deviceId = deviceId,
            nonce = nonce,
            expiresAt = body.verification_expires_at
        )

        _uiState.update {
            it.copy(
                isBusy = false,
                stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                status = body.status ?: "PHONE_VERIFICATION_PENDING",
                nextStep = body.next_step ?: "WAIT_FOR_FLASH_CALL",
                phoneVerificationRequestId = body.phone_verification_request_id,
                gatewayPhoneNumber = body.gateway_phone_number,
                flashCallNonce = body.nonce,
                flashCallExpiresAt = body.verification_expires_at,
                isPolling = true,
                message = body.message?.takeIf { it.isNotBlank() }
                    ?: "נשלחה שיחת אימות לטלפון החדש. אין צורך לענות לשיחה.",
                errorMessage = null
            )
        }

        startStatusPolling()
    }

    /**
     * A flash call counts as in progress while the status is PHONE_VERIFICATION_PENDING and no
     * retry is offered; once canRetryFlashCall is set, the deadline logic no longer applies.
     */
    private fun isFlashCallWaiting(state: DeviceAdditionUiState = _uiState.value): Boolean {
        return state.status.orEmpty()
            .trim()
            .uppercase(Locale.US) == "PHONE_VERIFICATION_PENDING" &&
            !state.canRetryFlashCall
    }

    // Local 20-second window, cut short when the server's expiry comes earlier.
    private fun registerFlashCallWindow(
        verificationRequestId: String,
        expiresAt: String?
    ): Long {
        val normalizedVerificationId = verificationRequestId
            .trim()
            .takeIf { it.isNotBlank() }
        // An id that already timed out gets a deadline of 0, so callers see it as expired at once
        // instead of starting another 20 seconds.
        if (normalizedVerificationId != null &&
            timedOutFlashCallVerificationRequestId == normalizedVerificationId
        ) {
            flashCallVerificationRequestId = normalizedVerificationId
            flashCallDeadlineAtMs = 0L
            return 0L
        }
        val existingDeadline = flashCallDeadlineAtMs
        // Registering the same id again keeps its first deadline. Polls and status replies
        // register on every pass, and without this each pass would push the deadline further out.
        if (normalizedVerificationId != null &&
            flashCallVerificationRequestId == normalizedVerificationId &&
            existingDeadline != null
        ) {
            return existingDeadline
        }
        val now = System.currentTimeMillis()
        val localDeadline = now + 20_000L
        val serverDeadline = parseServerTimestampMillis(expiresAt)
        // Example: with now = 1,000,000 ms the local deadline is 1,020,000. A server expiry of
        // 1,015,000 wins, one of 1,030,000 does not, and an unparseable expiry, read as 0, leaves
        // 1,020,000.
        val effectiveDeadline = if (serverDeadline > 0L) {
            minOf(serverDeadline, localDeadline)
        } else {
            localDeadline
        }
        flashCallVerificationRequestId = normalizedVerificationId
        flashCallDeadlineAtMs = effectiveDeadline
        // A new id clears the remembered timed-out id, so an older timeout cannot affect this
        // window.
        if (normalizedVerificationId != null &&
            timedOutFlashCallVerificationRequestId != normalizedVerificationId
        ) {
            timedOutFlashCallVerificationRequestId = null
        }
        return effectiveDeadline
    }

    /**
     * Returns the deadline tied to the state's verification id, and registers a new window when
     * none is held, for example after the id changed or the window was cleared.
     */
    private fun currentFlashCallDeadlineAtMs(state: DeviceAdditionUiState = _uiState.value): Long {
        val verificationId = state.phoneVerificationRequestId
            .orEmpty()
            .trim()
        val existingDeadline = flashCallDeadlineAtMs
        if (verificationId.isNotBlank() &&
            flashCallVerificationRequestId == verificationId &&
            existingDeadline != null
        ) {
            return existingDeadline
        }
        return registerFlashCallWindow(verificationId, state.flashCallExpiresAt)
    }

    /**
     * Turns a timed-out flash call into a retry prompt. Calls for a request that is no longer
     * current, or for a verification that is no longer waiting, are ignored, so a late timeout
     * from an old loop cannot overwrite newer state.
     */
    private fun failFlashCallAfterTimeout(requestId: String) {
        val current = _uiState.value
        if (current.requestId.orEmpty().trim() != requestId.trim() ||
            !isFlashCallWaiting(current)
        ) {
            return
        }
        val expiredVerificationId = current.phoneVerificationRequestId
            .orEmpty()
            .trim()
            .takeIf { it.isNotBlank() }
        // The id is marked timed out with a zero deadline, so a loop restarted for it, for example
        // by refreshStatus, fails again at once instead of waiting another 20 seconds.
        timedOutFlashCallVerificationRequestId = expiredVerificationId
        flashCallVerificationRequestId = expiredVerificationId
        flashCallDeadlineAtMs = 0L
        IncomingCallReceiver.clearPendingPhoneVerificationState(
            appContext,
            if (isReplacementWorkflow(current)) {
                "device_replacement_flash_call_timeout"
            } else {
                "device_addition_flash_call_timeout"
            }
        )
        // The request id is checked again inside update, because the state may have changed since
        // it was read above.
        _uiState.update { state ->
            if (state.requestId.orEmpty().trim() == requestId.trim()) {
                state.copy(
                    stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                    replacementStep = if (isReplacementWorkflow(state)) {
                        DeviceReplacementStep.WAITING_FLASH_CALL
                    } else {
                        state.replacementStep
                    },
                    canRetryFlashCall = true,
                    isBusy = false,
                    message = null,
                    errorMessage = "\u05dc\u05d0 \u05d4\u05e6\u05dc\u05d7\u05e0\u05d5 \u05dc\u05d4\u05e9\u05dc\u05d9\u05dd \u05d0\u05ea \u05d0\u05d9\u05de\u05d5\u05ea \u05de\u05e1\u05e4\u05e8 \u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05d1\u05ea\u05d5\u05da 20 \u05e9\u05e0\u05d9\u05d5\u05ea. \u05d9\u05d9\u05ea\u05db\u05df \u05e9\u05d4\u05de\u05e1\u05e4\u05e8 \u05d0\u05d9\u05e0\u05d5 \u05e0\u05db\u05d5\u05df, \u05e9\u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05d0\u05d9\u05e0\u05d5 \u05d6\u05de\u05d9\u05df \u05dc\u05d0\u05d9\u05de\u05d5\u05ea \u05d0\u05d5 \u05e9\u05e7\u05d9\u05d9\u05de\u05ea \u05ea\u05e7\u05dc\u05d4 \u05d1\u05e9\u05d9\u05d7\u05ea \u05d4\u05d0\u05d9\u05de\u05d5\u05ea. \u05d0\u05e0\u05d0 \u05d1\u05d3\u05d5\u05e7 \u05d0\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d5\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1"
                )
            } else {
                state
            }
        }
    }

    /**
     * Starts the single polling loop for the current request. Each pass refreshes the workflow's
     * status; the loop ends when the refresh says to stop, when a flash call runs out of its
     * window, or when the job is cancelled.
     */
    private fun startStatusPolling() {
        val requestId = _uiState.value.requestId.orEmpty().trim()
        if (requestId.isBlank()) return
        // Cancels any earlier loop and resets the failure count, so each start gets a fresh
        // allowance of three failed refreshes.
        pollingJob?.cancel()
        consecutivePollingFailures = 0

        pollingJob = viewModelScope.launch {
            _uiState.update { it.copy(isBusy = true) }
            while (isActive) {
                val current = _uiState.value
                val flashCallWaiting = isFlashCallWaiting(current)
                // Remaining time is measured against the shared deadline, so restarting the loop
                // does not extend a flash call's window.
                val remainingWindowMs = if (flashCallWaiting) {
                    currentFlashCallDeadlineAtMs(current) - System.currentTimeMillis()
                } else {
                    null
                }
                if (flashCallWaiting && (remainingWindowMs == null || remainingWindowMs <= 0L)) {
                    Log.w(
                        "DEVICE_ADDITION",
                        "Stopping Flash Call polling after 20-second window request=$requestId"
                    )
                    failFlashCallAfterTimeout(requestId)
                    break
                }
                val shouldContinue = if (flashCallWaiting) {
                    // Example: with 4,200 ms left, the status request gets at most 4,200 ms; if it
                    // has not returned by then, withTimeoutOrNull yields null and the flash call
                    // is failed. coerceAtLeast(1) keeps the timeout positive.
                    val remainingMs = remainingWindowMs!!.coerceAtLeast(1L)
                    withTimeoutOrNull(remainingMs) {
                        refreshStatusInternal(showBusy = false)
                    } ?: run {
                        Log.w(
                            "DEVICE_ADDITION",
                            "Flash Call status request exceeded remaining verification window " +
                                "request=$requestId"
                        )
                        failFlashCallAfterTimeout(requestId)
                        false
                    }
                } else {
                    refreshStatusInternal(showBusy = false)
                }
                // A false result means the status handler has stopped polling, started a follow-up
                // job or reported an error.
                if (!shouldContinue) break
                val updated = _uiState.value
                val isFlashCallWaiting = isFlashCallWaiting(updated)
                // The pause is up to 1 s while a flash call is awaited, never past its deadline;
                // the remaining security wait limited to 3 to 60 s while a delay runs; else 3 s.
                // Example: 125 s of security wait left gives 60 s, and 2 s left gives 3 s.
                val delayMillis = when {
                    isFlashCallWaiting -> {
                        val remainingMs = currentFlashCallDeadlineAtMs(updated) -
                            System.currentTimeMillis()
                        if (remainingMs <= 0L) {
                            Log.w(
                                "DEVICE_ADDITION",
                                "Flash Call remained pending at the 20-second deadline request=$requestId"
                            )
                            failFlashCallAfterTimeout(requestId)
                            break
                        }
                        // Example: 600 ms before the deadline the loop sleeps 600 ms, and the next
                        // pass finds no time left and fails the call.
                        1_000L.coerceAtMost(remainingMs)
                    }
                    updated.securityWaitRequired && !updated.securityWaitCompleted -> {
                        val remainingSeconds = updated.securityWaitRemainingSeconds.coerceAtLeast(1L)
                        (remainingSeconds * 1_000L)
                            .coerceAtMost(60_000L)
                            .coerceAtLeast(3_000L)
                    }
                    else -> 3_000L
                }
                delay(delayMillis)
            }
            // When the loop ends by itself through a break or the isActive check, isBusy is
            // cleared only if the state still belongs to this loop's request, so a newer request
            // is not touched.
            _uiState.update { state ->
                if (state.requestId.orEmpty().trim() == requestId) {
                    state.copy(isBusy = false)
                } else {
                    state
                }
            }
        }
    }


    /**
     * Returns true while the request should keep being polled. Re-enrollment is checked first,
     * then replacement, and every other state is treated as addition.
     */
    private suspend fun refreshStatusInternal(showBusy: Boolean): Boolean {
        return when {
            isReenrollmentWorkflow() -> refreshDeviceReenrollmentStatusInternal(showBusy)
            isReplacementWorkflow() -> refreshDeviceReplacementStatusInternal(showBusy)
            else -> refreshDeviceAdditionStatusInternal(showBusy)
        }
    }

    /**
     * Asks the server for this device's re-enrollment context. Once the email is authorised it
     * starts the cryptographic finalization and returns false to stop polling; otherwise it
     * returns true to keep waiting. The lock is renewed on every call.
     */
    private suspend fun refreshDeviceReenrollmentStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId.orEmpty().trim()
        val deviceId = current.deviceId.orEmpty().trim()
        if (requestId.isBlank() || deviceId.isBlank()) return false

        RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, requestId)
        if (showBusy) {
            _uiState.update {
                it.copy(
                    message = "בודק אם אימות המייל להפעלה מחדש הושלם.",
                    isBusy = true,
                    errorMessage = null,
                )
            }
        }

        return try {
            CryptoManager.generateKeyPairIfNeeded()
            val publicKey = CryptoManager.getPublicKey()
            val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
            // generateKeyPairIfNeeded runs first so getPublicKey has a key; the same public key is
            // sent by the challenge and completion calls in finalizeDeviceReenrollment.
            val contextResponse = api.getDeviceReenrollmentActionContext(
                DeviceReenrollmentActionContextRequest(
                    reenrollment_request_id = requestId,
                    device_id = deviceId,
                    public_key = publicKey,
                    android_id = identity.androidId,
                    device_model = identity.deviceModel,
                )
            ).let { firstResponse ->
                if (firstResponse.code() == 404) {
                    // The server does not know the request id: ask again by device only.
                    api.getDeviceReenrollmentActionContext(
                        DeviceReenrollmentActionContextRequest(
                            reenrollment_request_id = null,
                            device_id = deviceId,
                            public_key = publicKey,
                            android_id = identity.androidId,
                            device_model = identity.deviceModel,
                        )
                    )
                } else firstResponse
            }

            if (!contextResponse.isSuccessful) {
                // A 404 even after the device-only lookup. If re-enrollment already completed
                // cryptographically, the reply is treated as stale and polling stops quietly;
                // otherwise the flow moves to a terminal screen while the lock stays.
                if (contextResponse.code() == 404) {
                    if (RestoreReenrollmentManager.isDeviceReenrollmentCryptographicallyCompleted(appContext)) {
                        Log.i("DEVICE_ADDITION", "Ignoring stale re-enrollment 404 after cryptographic completion")
                        return false
                    }
                    Log.e("DEVICE_ADDITION", "Re-enrollment context unavailable while installation remains locked request=$requestId")
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.TERMINAL,
                            workflowType = "REENROLLMENT",
                            requestId = requestId,
                            replacementStep = DeviceReplacementStep.TERMINAL,
                            isBusy = false,
                            message = "ההפעלה מחדש עדיין נדרשת במכשיר זה. לא ניתן לחזור למסך הכניסה לפני השלמת התהליך.",
                            errorMessage = "לא ניתן לאמת כרגע את מצב ההפעלה מחדש מול השרת. המכשיר נשאר נעול ולא ניתן לעבור למסך הכניסה.",
                        )
                    }
                    return false
                }
                throw Exception(responseErrorMessage(contextResponse, "לא ניתן לבדוק את מצב ההפעלה מחדש."))
            }

            val body = contextResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת ההפעלה מחדש.")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב ההפעלה מחדש.")
            }

            // The server may answer with another request id, for example after the device-only
            // lookup. That id becomes the locked one and replaces the id in the persisted record
            // and in the state.
            val acceptedRequestId = body.reenrollment_request_id?.trim()?.takeIf { it.isNotBlank() } ?: requestId
            RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, acceptedRequestId)
            if (acceptedRequestId != requestId) {
                readPersistedRequest()?.let { persisted ->
                    if (persisted.workflowType == "REENROLLMENT") {
                        persistRequest(persisted.copy(requestId = acceptedRequestId, deviceId = deviceId))
                    }
                }
                _uiState.update { current ->
                    current.copy(
                        requestId = acceptedRequestId,
                    )
                }
            }

            // A reminder notification is posted only when the server marks one as due.
            if (body.notification_due == true) {
                RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                    context = appContext,
                    requestId = acceptedRequestId,
                    title = body.notification_title,
                    message = body.notification_message,
                    deepLink = body.deep_link,
                )
            }

            if (body.email_authorized == true) {
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        workflowType = "REENROLLMENT",
                        requestId = acceptedRequestId,
                        nextStep = "CREATE_REENROLLMENT_CHALLENGE",
                        replacementStep = DeviceReplacementStep.FINALIZING,
                        isBusy = true,
                        message = "אימות המייל הושלם. משלים כעת את ההפעלה מחדש בחתימה קריפטוגרפית מהמכשיר.",
                        errorMessage = null,
                    )
                }
                // Finalization starts only when none is running, so a manual refresh during
                // finalization does not start a second one.
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch { finalizeDeviceReenrollment() }
                }
                // false ends the poll loop; the finalization job takes over from here.
                false
            } else {
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        workflowType = "REENROLLMENT",
                        requestId = acceptedRequestId,
                        replacementStep = DeviceReplacementStep.STARTING,
                        nextStep = "WAIT_FOR_EMAIL_AUTHORIZATION",
                        isBusy = false,
                        message = body.message?.takeUnless { it.isBlank() }
                            ?: body.notification_message?.takeUnless { it.isBlank() }
                            ?: "נשלח אליך מייל. לחץ על הכפתור במייל כדי להמשיך.",
                        errorMessage = null,
                    )
                }
                true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Log.e("DEVICE_ADDITION", "Device reenrollment status refresh failed", error)
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                    workflowType = "REENROLLMENT",
                    replacementStep = DeviceReplacementStep.STARTING,
                    isBusy = false,
                    message = null,
                    errorMessage = error.message ?: "לא ניתן לבדוק את מצב ההפעלה מחדש.",
                )
            }
            // Re-enrollment errors keep polling by returning true every time, unlike addition and
            // replacement, which stop after three failures in a row.
            true
        }
    }

    /**
     * Fetches the addition status and hands it to applyStatus, whose result decides whether
     * polling continues. Returns false without a call when the request id, token or device id is
     * missing.
     */
    private suspend fun refreshDeviceAdditionStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) return false
        if (showBusy) {
            _uiState.update { it.copy(isBusy = true, message = "בודק את מצב בקשת הוספת המכשיר.", errorMessage = null) }
        }
        return try {
            // Arguments are passed by position in the order request id, device id, token.
            val response = api.getDeviceAdditionStatus(requestId, deviceId, requestToken)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "לא ניתן לבדוק את מצב בקשת הוספת המכשיר."))
            }
            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת מצב הבקשה.")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב בקשת הוספת המכשיר.")
            }
            // A successful reply resets the failure count before the status is applied.
            consecutivePollingFailures = 0
            applyStatus(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DEVICE_ADDITION", "Device addition status refresh failed", e)
            consecutivePollingFailures += 1
            // Background polls only surface an error after three failures in a row.
            val shouldShowError = showBusy || consecutivePollingFailures >= 3
            _uiState.update {
                it.copy(
                    isBusy = false,
                    errorMessage = if (shouldShowError) e.message ?: "לא ניתן לבדוק את מצב בקשת הוספת המכשיר." else it.errorMessage
                )
            }
            // Example: the first two background failures return true and keep polling silently;
            // the third shows the error and returns false, ending the loop. A manual refresh shows
            // the error and returns false at once.
            !shouldShowError
        }
    }

    /**
     * Same pattern as the addition refresh, but against the replacement status endpoint and
     * applyReplacementStatus.
     */
    private suspend fun refreshDeviceReplacementStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) return false
        if (showBusy) {
            _uiState.update { it.copy(isBusy = true, message = "בודק את מצב בקשת החלפת המכשיר.", errorMessage = null) }
        }
        return try {
            val response = api.getDeviceReplacementStatus(
                DeviceReplacementStatusRequest(
                    requestId = requestId,
                    requestToken = requestToken,
                    deviceId = deviceId
                )
            )
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "לא ניתן לבדוק את מצב בקשת החלפת המכשיר."))
            }
            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת מצב ההחלפה.")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב בקשת החלפת המכשיר.")
            }
            consecutivePollingFailures = 0
            applyReplacementStatus(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DEVICE_ADDITION", "Device replacement status refresh failed", e)
            consecutivePollingFailures += 1
            // consecutivePollingFailures is shared with the addition refresh; with a single
            // pollingJob, only one workflow's refreshes add to it at a time.
            val shouldShowError = showBusy || consecutivePollingFailures >= 3
            _uiState.update {
                it.copy(
                    isBusy = false,
                    errorMessage = if (shouldShowError) e.message ?: "לא ניתן לבדוק את מצב בקשת החלפת המכשיר." else it.errorMessage
                )
            }
            !shouldShowError
        }
    }

    /**
     * Copies a replacement status reply into the state, then acts on its status. Returns true
     * while polling should continue, and false when a job for the next step was started or the
     * request ended.
     */
    private fun applyReplacementStatus(body: DeviceReplacementStatusResponse): Boolean {
        val status = body.status.orEmpty().trim().uppercase(Locale.US)
        val currentState = _uiState.value
        val phoneStatus = body.phone_verification?.status.orEmpty().trim().uppercase(Locale.US)
        // A retry is offered only when the server allows it and the phone verification itself
        // failed or expired. Example: can_retry_flash_call true with a phone status of PENDING
        // gives false.
        val canRetryFlashCall = body.can_retry_flash_call && (phoneStatus == "FAILED" || phoneStatus == "EXPIRED")
        // The shown instruction prefers the server's user instruction, then the old device
        // challenge's instruction, then the plain message.
        val userInstruction = body.user_instruction?.takeIf { it.isNotBlank() }
            ?: body.old_device_challenge?.instruction?.takeIf { it.isNotBlank() }
            ?: body.message?.takeIf { it.isNotBlank() }
        // Any status other than a pending phone verification ends the local flash-call window,
        // including the timed-out id.
        if (status != "PHONE_VERIFICATION_PENDING") clearFlashCallWindow()
        // The user chose the route without the old device, yet the server asks for its approval;
        // the flow stops here and polling ends instead of following the server.
        if (currentState.oldDeviceAvailable == false && status == "OLD_DEVICE_APPROVAL_PENDING") {
            updateError("השרת ביקש אישור מהטלפון הישן למרות שנבחר מסלול ללא הטלפון הישן. התהליך נעצר מטעמי אבטחה.")
            return false
        }
        // Reply fields are copied with fallbacks to the current state where the reply may omit
        // them; the stage is set per status below.
        _uiState.update { state ->
            val sourceDevice = body.source_device ?: state.selectedSourceDevice
            state.copy(
                selectedAction = "REPLACE_EXISTING_DEVICE",
                workflowType = "REPLACEMENT",
                selectedSourceDeviceId = body.source_device?.database_id
                    ?.takeIf { it.isNotBlank() }
                    ?: body.source_device?.device_id
                    ?.takeIf { it.isNotBlank() }
                    ?: state.selectedSourceDeviceId,
                selectedSourceDevice = sourceDevice,
                oldDeviceAvailable = body.old_device_available,
                replacementReason = body.replacement_reason?.takeIf { it.isNotBlank() }
                    ?: state.replacementReason,
                replacementReasonDetails = body.replacement_reason_details
                    ?: state.replacementReasonDetails,
                deviceDescription = body.requested_device?.description
                    ?.takeIf { it.isNotBlank() }
                    ?: state.deviceDescription,
                phoneNumber = normalizePhoneForServer(
                    body.phone_verification?.phone_number ?: state.phoneNumber
                ),
                phoneVerificationRequestId = body.phone_verification_request_id,
                gatewayPhoneNumber = body.phone_verification?.gateway_phone_number,
                flashCallNonce = body.phone_verification?.nonce,
                flashCallExpiresAt = body.phone_verification?.expires_at,
                requestExpiresAt = body.request_expires_at,
                canRetryFlashCall = canRetryFlashCall,
                canResendEmail = body.can_resend_email,
                canCancel = body.can_cancel,
                canChangeRoute = body.can_change_route,
                changeRouteEndpoint = body.change_route_endpoint,
                routeSummary = body.route_summary,
                userInstruction = userInstruction,
                approvalInstruction = body.old_device_challenge?.instruction,
                pairingRequired = body.old_device_challenge?.pairing_required == true,
                pairingCode = body.old_device_challenge?.pairing_code,
                pairingUri = body.old_device_challenge?.pairing_uri,
                pairingCodeLength = body.old_device_challenge?.pairing_code_length,
                securityWaitRequired = body.security_wait_required,
                securityWaitCompleted = body.security_wait_completed,
                securityWaitUntil = body.security_wait_until,
                securityWaitRemainingSeconds = body.security_wait_remaining_seconds ?: 0L,
                isBusy = false,
                errorMessage = null,
                status = status,
                nextStep = body.next_step
            )
        }
        when (status) {
            "OLD_DEVICE_APPROVAL_PENDING" -> {
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        replacementStep = DeviceReplacementStep.WAITING_OLD_DEVICE_APPROVAL,
                        isBusy = false,
                        message = userInstruction ?: "נשלחה התראה לטלפון הישן. פתח בו את אפליקציית וריפרו וסרוק את קוד ההתאמה כדי לאשר את ההחלפה"
                    )
                }
                return true
            }
            "OLD_DEVICE_APPROVED" -> {
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        replacementStep = DeviceReplacementStep.STARTING,
                        canRetryFlashCall = false,
                        canResendEmail = false,
                        approvalInstruction = null,
                        pairingRequired = false,
                        pairingCode = null,
                        pairingUri = null,
                        pairingCodeLength = null,
                        isBusy = true,
                        message = "האישור מהטלפון הישן התקבל. מתחיל אימות אוטומטי של אותו מספר בטלפון החדש."
                    )
                }
                viewModelScope.launch {
                    try {
                        startDeviceReplacementPhoneVerificationInternal()
                    } catch (exception: Exception) {
                        updateError(exception.message ?: "לא ניתן להתחיל את אימות מספר הטלפון.")
                    }
                }
                return false
            }
            "PHONE_VERIFICATION_PENDING" -> {
                // The server reports that the flash call failed or expired. The verification id is
                // marked timed out and the window is cleared without clearing that mark, so a
                // later poll for the same id fails at once instead of waiting again.
                if (canRetryFlashCall) {
                    IncomingCallReceiver.clearPendingPhoneVerificationState(
                        appContext,
                        "device_replacement_flash_call_not_completed"
                    )
                    timedOutFlashCallVerificationRequestId = body.phone_verification_request_id
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: _uiState.value.phoneVerificationRequestId
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                    clearFlashCallWindow(false)
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                            replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                            canRetryFlashCall = true,
                            isBusy = false,
                            message = null,
                            errorMessage = "לא הצלחנו להשלים את אימות מספר הטלפון בתוך 20 שניות. ייתכן שהמספר אינו נכון, " +
                                "שהטלפון אינו זמין לאימות או שקיימת תקלה בשיחת האימות. אנא בדוק את המספר ונסה שוב"
                        )
                    }
                    return false
                }
                // The call details are saved again on every pending poll so they stay stored;
                // registration keeps the first deadline for the same id, and failures are only
                // logged.
                body.phone_verification?.let { verification ->
                    val requestId = body.phone_verification_request_id
                    val storedState = currentState
                    if (!requestId.isNullOrBlank() && !verification.gateway_phone_number.isNullOrBlank() && !verification.nonce.isNullOrBlank()) {
                        runCatching {
                            saveReplacementFlashCallState(
                                replacementRequestId = storedState.requestId.orEmpty(),
                                replacementToken = storedState.requestToken.orEmpty(),
                                phoneVerificationRequestId = requestId,
                                phoneNumber = verification.phone_number ?: storedState.phoneNumber,
                                gatewayPhoneNumber = verification.gateway_phone_number.orEmpty(),
                                deviceId = storedState.deviceId.orEmpty(),
                                nonce = verification.nonce.orEmpty(),
                                expiresAt = verification.expires_at
                            )
                        }.onFailure {
                            Log.e("DEVICE_ADDITION", "Failed restoring device-replacement Flash Call state", it)
                        }
                    }
                }
                // The message comes from the server's instruction when present; polling continues
                // with the flash-call deadline in force.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                        canRetryFlashCall = false,
                        isBusy = false,
                        errorMessage = null,
                        message = userInstruction ?: "השאר את המסך פתוח בטלפון החדש. שיחת אימות קצרה תוודא שזהו אותו מספר שהיה בטלפון הישן."
                    )
                }
                return true
            }
            "FINAL_DEVICE_CONFIRMATION_PENDING" -> {
                // The final signature waits until the security delay has passed; polling continues
                // at the slower security-wait pace chosen in startStatusPolling.
                if (body.security_wait_required && !body.security_wait_completed) {
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                            replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                            canResendEmail = false,
                            isBusy = false,
                            message = userInstruction
                                ?: "אימות המספר והחתימה הראשונית הושלמו. תקופת ההגנה עדיין פעילה עד שניתן יהיה להשלים את ההחלפה."
                        )
                    }
                    return true
                }
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        replacementStep = DeviceReplacementStep.FINALIZING,
                        canResendEmail = false,
                        isBusy = true,
                        errorMessage = null,
                        message = "כל האימותים הושלמו. משלים כעת את האישור הקריפטוגרפי של הטלפון החדש."
                    )
                }
                // The final challenge from the status reply is passed on when present; otherwise
                // finalizeDeviceReplacement asks the server for one.
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch {
                        finalizeDeviceReplacement(body.final_challenge?.signature_payload)
                    }
                }
                return false
            }
            "EMAIL_CONFIRMATION_PENDING",
            "PHONE_VERIFIED" -> {
                // Both statuses mean the phone check is done, so the receiver's pending call state
                // is cleared before the security delay or finalization.
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_replacement_phone_verified"
                )
                if (body.security_wait_required && !body.security_wait_completed) {
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                            replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                            canRetryFlashCall = false,
                            canResendEmail = false,
                            isBusy = false,
                            message = userInstruction ?: "אימות המספר הושלם. תקופת ההגנה פעילה עד שניתן יהיה להשלים את ההחלפה."
                        )
                    }
                    return true
                }
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        replacementStep = DeviceReplacementStep.FINALIZING,
                        canRetryFlashCall = false,
                        canResendEmail = false,
                        isBusy = true,
                        message = "אימות המספר הושלם. משלים את החלפת הטלפון בחתימה מהמכשיר החדש."
                    )
                }
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch {
                        finalizeDeviceReplacement(body.final_challenge?.signature_payload)
                    }
                }
                return false
            }
            "COMPLETED" -> {
                // Completion learned from polling carries no tokens, so requiresLoginAgain is set
                // and the persisted request and receiver state are cleared.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_replacement_completed_without_login_token"
                )
                PendingDeviceActionManager.markCompleted(appContext)
                RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
                val completedUiState = _uiState.value
                // Restore flows record completion with RestoreReenrollmentManager instead of
                // posting the success notification.
                if (completedUiState.entryContext?.restoreReenrollment == true) {
                    RestoreReenrollmentManager.markRestoreCompleted(
                        context = appContext,
                        deviceDescription = body.completed_device?.description
                            ?: body.requested_device?.description
                    )
                } else {
                    val description = body.completed_device?.description
                        ?: body.requested_device?.description
                        ?: "הטלפון החדש"
                    postDeviceFlowSuccessNotification(
                        "הטלפון ״$description״ הוגדר בהצלחה כטלפון הפעיל בחשבונך"
                    )
                }
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.COMPLETED,
                        replacementStep = DeviceReplacementStep.COMPLETED,
                        canChangeRoute = false,
                        completion = DeviceAdditionCompletion(
                            token = null,
                            trustedDeviceToken = null,
                            userId = null,
                            identityId = null,
                            phoneNumber = body.phone_verification?.phone_number ?: state.phoneNumber,
                            deviceDescription = body.completed_device?.description
                                ?: body.requested_device?.description,
                            requiresLoginAgain = true,
                            message = "החלפת הטלפון כבר הושלמה. יש להתחבר מחדש כדי להמשיך."
                        )
                    )
                }
                return false
            }
            "NEW_DEVICE_CHALLENGE_ISSUED" -> {
                // The server asks for the initial signature again; it runs in a new coroutine with
                // ids taken from the state as read before this reply was applied.
                val challenge = body.initial_challenge?.signature_payload.orEmpty().trim()
                if (challenge.isBlank()) {
                    updateError("אתגר אישור הטלפון החדש אינו זמין. יש להתחבר מחדש.")
                    return false
                }
                viewModelScope.launch {
                    try {
                        confirmInitialReplacementSignature(
                            requestId = currentState.requestId.orEmpty(),
                            requestToken = currentState.requestToken.orEmpty(),
                            deviceId = currentState.deviceId.orEmpty(),
                            signaturePayload = challenge
                        )
                    } catch (exception: Exception) {
                        updateError(exception.message ?: "אישור הטלפון החדש בתהליך ההחלפה נכשל.")
                    }
                }
                return false
            }
            "FAILED",
            "CANCELLED",
            "EXPIRED" -> {
                // Terminal statuses end the flow: the persisted request and receiver state are
                // cleared, and cancel and route change are disabled. The reason string includes
                // the status, for example device_replacement_terminal_EXPIRED.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_replacement_terminal_$status"
                )
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.TERMINAL,
                        replacementStep = DeviceReplacementStep.TERMINAL,
                        canCancel = false,
                        canChangeRoute = false,
                        message = replacementTerminalStatusMessage(
                            status,
                            body.failure_reason
                        )
                    )
                }
                return false
            }
            else -> return true
        }
    }

    // Returns true while the server status still has to be polled.
    private fun applyStatus(response: DeviceAdditionStatusResponse): Boolean {
        val normalizedStatus = response.status.orEmpty().trim().uppercase(Locale.US)
        val existingState = _uiState.value

        val userInstruction = response.user_instruction?.takeIf { it.isNotBlank() }
            ?: response.approval_instruction?.takeIf { it.isNotBlank() }
            ?: response.message?.takeIf { it.isNotBlank() }

        // The flash-call window survives only while phone verification is pending; any other
        // status clears it together with the timed-out id.
        when (normalizedStatus) {
            "PHONE_VERIFICATION_PENDING" -> Unit
            else -> clearFlashCallWindow()
        }

        // Every reply field is copied, so a field the server omits becomes null or false here;
        // only the description and phone fall back to the current state.
        _uiState.update { state ->
            state.copy(
                deviceDescription = response.device_description?.takeIf { it.isNotBlank() } ?: state.deviceDescription,
                phoneNumber = normalizePhoneForServer(response.phone_number ?: state.phoneNumber),
                status = normalizedStatus,
                nextStep = response.next_step,
                requestExpiresAt = response.request_expires_at,
                phoneVerificationRequestId = response.phone_verification_request_id,
                gatewayPhoneNumber = response.gateway_phone_number,
                flashCallNonce = response.flash_call_nonce,
                flashCallExpiresAt = response.flash_call_expires_at,
                canRetryFlashCall = response.can_retry_flash_call,
                canRetryExistingDeviceApproval = response.can_retry_existing_device_approval,
                canResendEmail = response.can_resend_email,
                canCancel = response.can_cancel,
                canChangeRoute = response.can_change_route,
                changeRouteEndpoint = response.change_route_endpoint,
                routeSummary = response.route_summary,
                userInstruction = userInstruction,
                approvalInstruction = response.approval_instruction,
                pairingRequired = response.pairing_required,
                pairingCode = response.pairing_code,
                pairingUri = response.pairing_uri,
                pairingCodeLength = response.pairing_code_length,
                isBusy = false,
                errorMessage = null
            )
        }

        when (normalizedStatus) {
            "DEVICE_CHALLENGE_ISSUED" -> {
                // The initial signature is still owed. It runs in its own coroutine and polling
                // stops, since confirmInitialDeviceSignature restarts polling when the next status
                // needs it.
                val payload = response.initial_signature_payload.orEmpty().trim()

                if (payload.isBlank()) {
                    updateError("אתגר אישור הטלפון אינו זמין. יש להתחבר מחדש.")
                    return false
                }

                viewModelScope.launch {
                    try {
                        confirmInitialDeviceSignature(
                            requestId = existingState.requestId.orEmpty(),
                            requestToken = existingState.requestToken.orEmpty(),
                            deviceId = existingState.deviceId.orEmpty(),
                            signaturePayload = payload
                        )
                    } catch (error: Exception) {
                        updateError(
                            error.message ?: "אישור הטלפון החדש נכשל."
                        )
                    }
                }

                return false
            }

            "PHONE_VERIFICATION_PENDING" -> {
                // The server reports that the flash call failed: the id is marked timed out, that
                // mark is kept while the window is cleared, and a retry is offered. Polling stops.
                if (response.can_retry_flash_call) {
                    IncomingCallReceiver.clearPendingPhoneVerificationState(
                        appContext,
                        "device_addition_flash_call_not_completed"
                    )

                    timedOutFlashCallVerificationRequestId = response.phone_verification_request_id
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: _uiState.value.phoneVerificationRequestId
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }

                    clearFlashCallWindow(clearTimedOutRequest = false)

                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                            canRetryFlashCall = true,
                            isBusy = false,
                            isPolling = false,
                            message = null,
                            errorMessage = if (isReplacementWorkflow()) {
                                "לא ניתן לאמת את מספר הטלפון. מה ברצונך לעשות?"
                            } else {
                                "לא ניתן לאמת את מספר הטלפון הראשי. מה ברצונך לעשות?"
                            }
                        )
                    }

                    return false
                }

                val requestId = response.phone_verification_request_id
                val gateway = response.gateway_phone_number
                val nonce = response.flash_call_nonce

                // Saving again on every pending poll keeps the receiver's call state current; the
                // deadline is not extended for the same verification id.
                if (!requestId.isNullOrBlank() && !gateway.isNullOrBlank() && !nonce.isNullOrBlank()) {
                    runCatching {
                        saveFlashCallState(
                            existingState.requestId.orEmpty(),
                            existingState.requestToken.orEmpty(),
                            response.phone_verification_request_id.orEmpty(),
                            response.phone_number ?: existingState.phoneNumber,
                            response.gateway_phone_number.orEmpty(),
                            existingState.deviceId.orEmpty(),
                            response.flash_call_nonce.orEmpty(),
                            response.flash_call_expires_at
                        )
                    }.onFailure { error ->
                        Log.e("DEVICE_ADDITION", "Failed restoring device-addition Flash Call state", error)
                    }
                }

                // isPolling stays on and true is returned, so the loop keeps checking within the
                // flash-call window.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        canRetryFlashCall = false,
                        isBusy = false,
                        isPolling = true,
                        message = userInstruction ?: "מתבצע אימות למספר הטלפון הראשי",
                        errorMessage = null
                    )
                }

                return true
            }

            "EMAIL_CONFIRMATION_PENDING" -> {
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        canResendEmail = false,
                        isBusy = true,
                        isPolling = false,
                        message = "מספר הטלפון אומת. משלים את האישור הסופי מתוך האפליקציה."
                    )
                }

                // The same check guards all three finalizing statuses, so only the first of
                // several polls that report them starts finalization.
                if (
                    finalizationJob?.isActive == true
                ) {
                    return false
                }

                finalizationJob = viewModelScope.launch {
                    // The final payload from the status reply is passed on; finalizeDeviceAddition
                    // requests a new challenge only when it is blank.
                    finalizeDeviceAddition(
                        statusSignaturePayload = response.final_signature_payload
                    )
                }

                return false
            }

            "PHONE_VERIFIED" -> {
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_addition_phone_verified"
                )

                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        canRetryFlashCall = false,
                        canResendEmail = false,
                        isBusy = true,
                        isPolling = false,
                        message = "מספר הטלפון הראשי אומת. משלים את הוספת הטלפון"
                    )
                }

                if (
                    finalizationJob?.isActive == true
                ) {
                    return false
                }

                finalizationJob = viewModelScope.launch {
                    finalizeDeviceAddition(
                        statusSignaturePayload = response.final_signature_payload
                    )
                }

                return false
            }

            "FINAL_DEVICE_CONFIRMATION_PENDING" -> {
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        canResendEmail = false,
                        isBusy = true,
                        isPolling = false,
                        message = "כל האימותים הושלמו. משלים כעת את האישור הקריפטוגרפי של הטלפון החדש.",
                        errorMessage = null
                    )
                }

                if (
                    finalizationJob?.isActive == true
                ) {
                    return false
                }

                finalizationJob = viewModelScope.launch {
                    finalizeDeviceAddition(
                        statusSignaturePayload = response.final_signature_payload
                    )
                }

                return false
            }

            "EXISTING_DEVICE_APPROVAL_PENDING" -> {
                // When the server allows the existing-phone approval to be retried, polling stops
                // and the user is offered retryExistingDeviceApproval.
                if (response.can_retry_existing_device_approval) {
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.STARTING,
                            canRetryExistingDeviceApproval = true,
                            isBusy = false,
                            isPolling = false,
                            message = null,
                            errorMessage = "לא ניתן לאמת טלפון פעיל בחשבונך. מה ברצונך לעשות?"
                        )
                    }

                    return false
                }

                // The pairing details of this status stay shown: the active phone needs the code.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        canRetryExistingDeviceApproval = false,
                        isBusy = false,
                        isPolling = true,
                        message = "מתבצע אימות מול טלפון פעיל בחשבונך"
                    )
                }

                return true
            }

            "EXISTING_DEVICE_APPROVED" -> {
                // Pairing data is cleared because the approval is done; phone verification starts
                // in a new coroutine that resumes polling itself.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        approvalInstruction = null,
                        pairingRequired = false,
                        pairingCode = null,
                        pairingUri = null,
                        pairingCodeLength = null,
                        isBusy = true,
                        isPolling = false,
                        message = "האימות מול טלפון פעיל בחשבונך הצליח. מתחיל אימות של מספר הטלפון הראשי"
                    )
                }

                viewModelScope.launch {
                    try {
                        startDeviceAdditionPhoneVerificationInternal()
                    } catch (error: Exception) {
                        updateError(
                            error.message
                                ?: "לא ניתן להתחיל את אימות מספר הטלפון החדש."
                        )
                    }
                }

                return false
            }

            "COMPLETED" -> {
                // Completion reported by polling carries no login token, so requiresLoginAgain is
                // true. The message shows the phone in local form, for example +972501234567 as
                // 0501234567.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_addition_completed_without_login_token"
                )
                PendingDeviceActionManager.markCompleted(appContext)
                RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
                postDeviceFlowSuccessNotification("הטלפון ״${response.device_description.orEmpty()}״ נוסף בהצלחה לחשבונך")

                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.COMPLETED,
                        canChangeRoute = false,
                        isPolling = false,
                        completion = DeviceAdditionCompletion(
                            token = null,
                            trustedDeviceToken = null,
                            userId = response.user_id,
                            identityId = response.completed_identity_id,
                            phoneNumber = response.phone_number,
                            deviceDescription = response.device_description,
                            requiresLoginAgain = true,
                            message = "הטלפון ״${response.device_description.orEmpty()}״ שהמספר הראשי שלו הוא " +
                                "${formatPhoneForUser(response.phone_number.orEmpty())} נוסף בהצלחה לחשבונך"
                        )
                    )
                }

                return false
            }

            "FAILED",
            "EXPIRED",
            "CANCELLED" -> {
                // Terminal statuses clear the persisted request and receiver state and disable
                // cancel and route change; the reason string includes the status.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_addition_terminal_$normalizedStatus"
                )

                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.TERMINAL,
                        canCancel = false,
                        canChangeRoute = false,
                        isPolling = false,
                        message = terminalStatusMessage(
                            normalizedStatus,
                            response.failure_reason
                        )
                    )
                }

                return false
            }

            else -> return true
        }
    }

    /**
     * Finishes re-enrollment with two server calls: create a challenge, then sign its
     * signing_payload and complete. A 428 from either call means the email is not yet authorised,
     * so the flow goes back to waiting and polling instead of failing.
     */
    private suspend fun finalizeDeviceReenrollment() {
        val state = _uiState.value
        val requestId = state.requestId.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()
        if (requestId.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת ההפעלה מחדש.")
            return
        }

        try {
            CryptoManager.generateKeyPairIfNeeded()
            val publicKey = CryptoManager.getPublicKey()
            val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
            val challengeRequest = DeviceReenrollmentChallengeRequest(
                requestId = requestId,
                device_id = deviceId,
                public_key = publicKey,
                android_id = identity.androidId
            )
            val challengeResponse = api.createDeviceReenrollmentChallenge(challengeRequest)
            if (!challengeResponse.isSuccessful) {
                // Returns after restarting polling; no error is shown for this case.
                if (challengeResponse.code() == 428) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                            replacementStep = DeviceReplacementStep.STARTING,
                            message = "אימות המייל טרם הושלם. פתח את הקישור שנשלח למייל ולאחר מכן חזור לאפליקציה.",
                            errorMessage = null,
                            isBusy = false
                        )
                    }
                    startStatusPolling()
                    return
                }
                throw Exception(responseErrorMessage(challengeResponse, "לא ניתן ליצור אתגר חתימה להפעלה מחדש."))
            }

            val body = challengeResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר ההפעלה מחדש.")
            if (!body.success) throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן ליצור אתגר חתימה להפעלה מחדש.")

            val challenge = body.challenge.orEmpty().trim()
            val challengeToken = body.challenge_token.orEmpty().trim()
            val signingPayload = body.signing_payload.orEmpty().trim()
            // All three challenge parts are required: challenge and challenge_token are sent back
            // unchanged, and only signing_payload is signed.
            if (challenge.isBlank() || challengeToken.isBlank() || signingPayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה להפעלה מחדש.")
            }

            val signedPayload = CryptoManager.signData(signingPayload)

            val completeRequest = DeviceReenrollmentCompleteRequest(
                requestId = requestId,
                device_id = deviceId,
                public_key = publicKey,
                android_id = identity.androidId,
                challenge = challenge,
                challenge_token = challengeToken,
                device_signed_payload = signedPayload
            )
            val completeResponse = api.completeDeviceReenrollment(completeRequest)
            if (!completeResponse.isSuccessful) {
                if (completeResponse.code() == 428) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                            replacementStep = DeviceReplacementStep.STARTING,
                            message = "אימות המייל טרם הושלם. פתח את הקישור שנשלח למייל ולאחר מכן חזור לאפליקציה.",
                            errorMessage = null,
                            isBusy = false
                        )
                    }
                    startStatusPolling()
                    return
                }
                throw Exception(responseErrorMessage(completeResponse, "השלמת ההפעלה מחדש נכשלה."))
            }

            val completeBody = completeResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת ההפעלה מחדש.")
            if (!completeBody.success) throw Exception(completeBody.message?.takeIf { it.isNotBlank() } ?: "השלמת ההפעלה מחדש נכשלה.")
            // On success the persisted request and receiver state are cleared, and re-enrollment
            // is marked cryptographically complete, which restorePendingRequestIfAvailable checks
            // after a restart.
            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                context = appContext,
                reason = "device_reenrollment_finalized"
            )
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            RestoreReenrollmentManager.markDeviceReenrollmentCryptographicallyCompleted(
                context = appContext,
                deviceDescription = completeBody.device_description
            )
            // Finalization ran behind the permission gate, so the security permissions are in place.
            if (CriticalPermissionManager.allCriticalRequirementsGranted(appContext)) {
                RestoreReenrollmentManager.releaseDeviceReenrollmentAfterSecurityPermissions(appContext)
            }

            // requiresLoginAgain is always true for re-enrollment, so activateCompletedDevice
            // never saves an access token for it.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.COMPLETED,
                    workflowType = "REENROLLMENT",
                    replacementStep = DeviceReplacementStep.COMPLETED,
                    status = completeBody.code ?: STATUS_COMPLETED,
                    message = completeBody.message?.takeIf { message -> message.isNotBlank() }
                        ?: "ההפעלה מחדש הושלמה בהצלחה.",
                    completion = DeviceAdditionCompletion(
                        userId = completeBody.user_id,
                        phoneNumber = completeBody.phone_number,
                        deviceDescription = completeBody.device_description,
                        requiresLoginAgain = true,
                        message = completeBody.message?.takeIf { message -> message.isNotBlank() }
                            ?: "ההפעלה מחדש הושלמה בהצלחה. יש להתחבר מחדש."
                    ),
                    errorMessage = null,
                    isBusy = false
                )
            }
        } catch (error: Exception) {
            Log.e(TAG_DEVICE_ADDITION, "Device reenrollment finalization failed", error)
            // Failures leave the flow on the finalizing step with the error shown, from where
            // retryFinalization can run it again.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    replacementStep = DeviceReplacementStep.FINALIZING,
                    errorMessage = error.message ?: "השלמת ההפעלה מחדש נכשלה.",
                    message = null,
                    isBusy = false
                )
            }
        }
    }

    // Finishes adding this device: obtains a final challenge when none was given, signs it,
    // confirms the device with the server and moves the UI state to COMPLETED.
    private suspend fun finalizeDeviceAddition(statusSignaturePayload: String?) {
        val fallbackMessage = "השלמת הוספת המכשיר נכשלה."
        // The permission gate comes first; when it blocks, finalization stops here and
        // continueFinalizationAfterPermissions later resumes it through retryFinalization.
        if (requireCriticalPermissionsBeforeFinalization(false)) return
        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת הוספת המכשיר.")
            return
        }

        try {
            // A payload delivered with the status reply is used as is; a final challenge is
            // requested only when that payload is blank.
            val signaturePayload = if (statusSignaturePayload.orEmpty().trim().isNotBlank()) statusSignaturePayload.orEmpty().trim() else {
                    val challenge = api.createDeviceAdditionFinalChallenge(
                        DeviceAdditionRequestReference(
                            request_id = requestId,
                            request_token = requestToken,
                            device_id = deviceId
                        )
                    )
                    if (!challenge.isSuccessful) {
                        throw Exception(responseErrorMessage(challenge, "יצירת אתגר האישור הסופי נכשלה."))
                    }
                    val body = challenge.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר האישור הסופי.")
                    if (!body.success) {
                        throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "יצירת אתגר האישור הסופי נכשלה.")
                    }
                    body.signature_payload.orEmpty().trim()
                }

            // A blank payload from either source is refused before anything is signed.
            if (signaturePayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה סופי.")
            }

            CryptoManager.generateKeyPairIfNeeded()
            val signature = CryptoManager.signData(signaturePayload)

            val response = api.confirmDeviceAdditionFinalDevice(
                ConfirmDeviceAdditionFinalDeviceRequest(
                    request_id = requestId,
                    request_token = requestToken,
                    device_id = deviceId,
                    signature_payload = signature
                )
            )

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackMessage))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת הוספת המכשיר.")

            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
            }

            // The persisted request and receiver state are cleared only after the server confirmed
            // the final signature.
            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(appContext, "device_addition_finalized")
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            val resolutionMessage = "הטלפון ״${body.device_description.orEmpty()}״ נוסף בהצלחה לחשבונך"
            postDeviceFlowSuccessNotification(resolutionMessage)
            // A login is required when the server says so or returns no access token;
            // activateCompletedDevice then skips saving a token.
            val authenticationRequired = body.authentication_required || body.token.isNullOrBlank()

            // Restore entries also record the restore as completed, in addition to the success
            // notification posted above.
            if (_uiState.value.entryContext?.restoreReenrollment == true) {
                RestoreReenrollmentManager.markRestoreCompleted(appContext, body.device_description)
            }

            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.COMPLETED,
                    status = body.status ?: "COMPLETED",
                    isBusy = false,
                    message = body.message?.takeIf { message -> message.isNotBlank() }
                        ?: "הטלפון החדש נוסף בהצלחה לחשבונך",
                    completion = DeviceAdditionCompletion(
                        token = body.token,
                        trustedDeviceToken = body.trusted_device_token,
                        userId = body.user_id,
                        identityId = body.identity_id,
                        phoneNumber = body.phone_number,
                        deviceDescription = body.device_description,
                        requiresLoginAgain = authenticationRequired,
                        message = body.message?.takeIf { message -> message.isNotBlank() }
                            ?: if (authenticationRequired) "הטלפון נוסף בהצלחה לחשבונך" else "המכשיר החדש נוסף בהצלחה לחשבונך."
                    ),
                    errorMessage = null
                )
            }
        } catch (error: Exception) {
            Log.e(TAG, "Device addition finalization failed", error)
            // Failures only set the error; the stage and the persisted request stay, so
            // retryFinalization can try again.
            updateError(error.message ?: fallbackMessage)
        }
    }

    // Signs the final challenge (requesting one from the server when no payload is given)
    // and confirms this device as the replacement device.
    private suspend fun finalizeDeviceReplacement(statusSignaturePayload: String?) {
        // The permission gate comes first, as in the addition finalization.
        if (requireCriticalPermissionsBeforeFinalization(isReplacement = true)) {
            return
        }

        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת החלפת המכשיר.")
            return
        }

        try {
            val providedSignature = statusSignaturePayload.orEmpty().trim()
            val finalSignaturePayload = if (providedSignature.isNotBlank()) {
                providedSignature
            } else {
                val finalChallengeResponse = api.createDeviceReplacementFinalChallenge(
                    DeviceReplacementRequestReference(
                        requestId,
                        requestToken,
                        deviceId,
                    ),
                )
                if (!finalChallengeResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            finalChallengeResponse,
                            "יצירת אתגר האישור הסופי להחלפה נכשלה.",
                        )
                    )
                }

                val finalChallengeBody = finalChallengeResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר האישור הסופי.")

                // A refused challenge with an unfinished security delay is not an error: the delay
                // fields are stored, the stage returns to waiting and polling resumes.
                if (!finalChallengeBody.success) {
                    if (finalChallengeBody.security_wait_required == true &&
                        finalChallengeBody.security_wait_completed == false
                    ) {
                        _uiState.update {
                            it.copy(
                                stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                                replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                                securityWaitRequired = true,
                                securityWaitCompleted = false,
                                securityWaitUntil = finalChallengeBody.security_wait_until,
                                securityWaitRemainingSeconds = finalChallengeBody.security_wait_remaining_seconds ?: 0L,
                                isBusy = false,
                                isPolling = true,
                                message = finalChallengeBody.message?.takeIf { it.isNotBlank() }
                                    ?: "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                                errorMessage = null,
                            )
                        }
                        startStatusPolling()
                        return
                    }

                    throw Exception(
                        finalChallengeBody.message?.takeIf { it.isNotBlank() }
                            ?: "יצירת אתגר האישור הסופי להחלפה נכשלה."
                    )
                }

                finalChallengeBody.signature_payload?.trim().orEmpty()
            }

            if (finalSignaturePayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה סופי.")
            }

            CryptoManager.generateKeyPairIfNeeded()
            val hardwareSignature = CryptoManager.signData(finalSignaturePayload)

            val confirmResponse = api.confirmDeviceReplacementFinalDevice(
                ConfirmDeviceReplacementFinalDeviceRequest(
                    requestId,
                    requestToken,
                    deviceId,
                    hardwareSignature,
                ),
            )
            if (!confirmResponse.isSuccessful) {
                throw Exception(
                    responseErrorMessage(
                        confirmResponse,
                        "השלמת החלפת המכשיר נכשלה.",
                    )
                )
            }

            val body = confirmResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת ההחלפה.")
            if (!body.success) {
                // The confirm call can also be refused during a running security delay; it is
                // handled the same way as the refused challenge above.
                if (body.security_wait_required == true && body.security_wait_completed == false) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                            replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                            securityWaitRequired = true,
                            securityWaitCompleted = false,
                            securityWaitUntil = body.security_wait_until,
                            securityWaitRemainingSeconds = body.security_wait_remaining_seconds ?: 0L,
                            isBusy = false,
                            isPolling = true,
                            message = body.message?.takeIf { it.isNotBlank() }
                                ?: "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                            errorMessage = null,
                        )
                    }
                    startStatusPolling()
                    return
                }

                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "השלמת החלפת המכשיר נכשלה.")
            }

            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                appContext,
                "device_replacement_finalized",
            )
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            val completionContext = _uiState.value.entryContext
            // Restore flows get no success notification here; their completion is recorded by
            // markRestoreCompleted below.
            if (completionContext?.restoreReenrollment != true) {
                val replacementDeviceDescription = body.device_description
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "הטלפון החדש"
                postDeviceFlowSuccessNotification(
                    message = "הטלפון ״$replacementDeviceDescription״ הוגדר בהצלחה כטלפון הפעיל בחשבונך",
                )
            }

            val completion = DeviceAdditionCompletion(
                body.token,
                body.trusted_device_token,
                body.user_id,
                body.identity_id,
                body.primary_phone_number,
                body.device_description,
                body.authentication_required || body.token.isNullOrBlank(),
                body.message?.takeIf { it.isNotBlank() }
                    ?: if (body.authentication_required || body.token.isNullOrBlank()) {
                        "המכשיר הוחלף בהצלחה. יש להתחבר מחדש."
                    } else {
                        "המכשיר הוחלף בהצלחה והמכשיר החדש הופעל בחשבונך."
                    },
            )

            if (_uiState.value.entryContext?.restoreReenrollment == true) {
                RestoreReenrollmentManager.markRestoreCompleted(
                    appContext,
                    body.device_description,
                )
            }

            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.COMPLETED,
                    errorMessage = null,
                    isBusy = false,
                    isPolling = false,
                    message = body.message?.takeIf { message -> message.isNotBlank() }
                        ?: "המכשיר הוחלף בהצלחה והמכשיר החדש הופעל בחשבונך.",
                    replacementStep = DeviceReplacementStep.COMPLETED,
                    status = body.status ?: "COMPLETED",
                    completion = completion,
                )
            }
        } catch (error: Exception) {
            Log.e("DEVICE_ADDITION", "Device replacement finalization failed", error)
            // Failure leaves the finalizing step in place with the error, so retryFinalization can
            // try again.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    isBusy = false,
                    isPolling = false,
                    replacementStep = DeviceReplacementStep.FINALIZING,
                    message = null,
                    errorMessage = error.message ?: "השלמת החלפת המכשיר נכשלה.",
                )
            }
        }
    }

    // Remembers unfinished Flash Call verifications.
    private fun saveReplacementFlashCallState(
        replacementRequestId: String,
        replacementToken: String,
        phoneVerificationRequestId: String,
        phoneNumber: String,
        gatewayPhoneNumber: String,
        deviceId: String,
        nonce: String,
        expiresAt: String?,
    ) {
        val cleanReplacementRequestId = replacementRequestId.trim()
        val cleanReplacementToken = replacementToken.trim()
        val cleanVerificationRequestId = phoneVerificationRequestId.trim()
        val cleanPhone = normalizePhoneForServer(phoneNumber)
        val cleanGateway = normalizePhoneForServer(gatewayPhoneNumber)
        val cleanDeviceId = deviceId.trim()
        val cleanNonce = nonce.trim()

        // The window is registered before validation, so even a reply that then fails the check
        // below fixes the deadline for that verification id.
        val expiresAtMs = registerFlashCallWindow(cleanVerificationRequestId, expiresAt)

        if (
            cleanReplacementRequestId.isBlank() ||
            cleanReplacementToken.isBlank() ||
            cleanVerificationRequestId.isBlank() ||
            cleanPhone.isBlank() ||
            cleanGateway.isBlank() ||
            cleanDeviceId.isBlank() ||
            cleanNonce.isBlank()
        ) {
            // Missing details throw. The start and retry paths report it to the user, while status
            // polling only logs it.
            throw java.lang.Exception("תשובת השרת חסרה פרטים לביצוע שיחת האימות.")
        }

        // The file is cleared before writing, so no value of an earlier verification remains.
        // expires_at_ms holds the effective deadline from registerFlashCallWindow, not the raw
        // server expiry.
        appContext
            .getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)
            .edit()
            .clear()
            .putString("request_id", cleanVerificationRequestId)
            .putString("device_replacement_request_id", cleanReplacementRequestId)
            .putString("device_replacement_token", cleanReplacementToken)
            .putString("verification_context", "DEVICE_REPLACEMENT")
            .putString("phone_number", cleanPhone)
            .putString("gateway_phone_number", cleanGateway)
            .putString("device_id", cleanDeviceId)
            .putString("nonce", cleanNonce)
            .putLong("expires_at_ms", expiresAtMs)
            .apply()

        Log.e(
            "DEVICE_ADDITION",
            "Saved device-replacement Flash Call state replacementRequest=$cleanReplacementRequestId verificationRequest=$cleanVerificationRequestId",
        )
    }

    /**
     * Addition version of the flash-call store: normalises the numbers, registers the window and
     * hands the details to IncomingCallReceiver. Only the verification fields are validated;
     * request id, token and device id are passed through as given.
     */
    private fun saveFlashCallState(
        requestId: String,
        requestToken: String,
        phoneVerificationRequestId: String,
        phoneNumber: String,
        gatewayPhoneNumber: String,
        deviceId: String,
        nonce: String,
        expiresAt: String?,
    ) {
        val cleanVerificationRequestId = phoneVerificationRequestId.trim()
        val cleanPhone = normalizePhoneForServer(phoneNumber)
        val cleanGateway = normalizePhoneForServer(gatewayPhoneNumber)
        val cleanNonce = nonce.trim()

        val expiresAtMs = registerFlashCallWindow(cleanVerificationRequestId, expiresAt)

        if (
            cleanVerificationRequestId.isBlank() ||
            cleanPhone.isBlank() ||
            cleanGateway.isBlank() ||
            cleanNonce.isBlank()
        ) {
            throw java.lang.Exception("תשובת השרת חסרה פרטים לביצוע שיחת האימות.")
        }

        // The pending device-addition Flash Call state is kept by IncomingCallReceiver.
        IncomingCallReceiver.savePendingDeviceAdditionFlashCallState(
            appContext = appContext,
            requestId = requestId,
            requestToken = requestToken,
            verificationRequestId = cleanVerificationRequestId,
            phoneNumber = cleanPhone,
            gatewayPhoneNumber = cleanGateway,
            deviceId = deviceId,
            nonce = cleanNonce,
            expiresAtMs = expiresAtMs,
        )
    }

    /**
     * Rebuilds the state at startup or from begin. A re-enrollment that is finished but still
     * locked shows its completed screen; a locked re-enrollment missing from the persisted record
     * is restored from the lock's id; otherwise a valid persisted request becomes state and its
     * status is refreshed.
     */
    private fun restorePendingRequestIfAvailable() {
        val persisted = readPersistedRequest()
        val startedFromSensitiveRestore =
            RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext).orEmpty().trim()
        val reenrollmentLocked = RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)
        val reenrollmentCryptographicallyCompleted =
            RestoreReenrollmentManager.isDeviceReenrollmentCryptographicallyCompleted(appContext)

        // Completed cryptographically but still locked: the completed screen is shown and the
        // server is not asked again.
        if (reenrollmentLocked && reenrollmentCryptographicallyCompleted) {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.value = DeviceAdditionUiState(
                entryContext = DeviceAdditionEntryContext(
                    message = "ההפעלה מחדש הושלמה בהצלחה.",
                    userId = "",
                    fullName = "",
                    email = "",
                    preferredAction = "REENROLL_EXISTING_DEVICE",
                    actions = listOf(
                        DeviceActionOptionDto(
                            code = "REENROLL_EXISTING_DEVICE",
                            label = "הפעלה מחדש של הטלפון הקיים",
                        ),
                    ),
                    rememberMe = true,
                ),
                stage = DeviceAdditionStage.COMPLETED,
                selectedAction = "REENROLL_EXISTING_DEVICE",
                workflowType = "REENROLLMENT",
                replacementStep = DeviceReplacementStep.COMPLETED,
                status = "COMPLETED",
                message = "ההפעלה מחדש הושלמה בהצלחה.",
                completion = DeviceAdditionCompletion(
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    true,
                    "ההפעלה מחדש הושלמה בהצלחה. יש להשלים כעת את הרשאות המערכת.",
                ),
                restoredPendingRequest = true,
            )
            return
        }

        // The lock's id takes precedence when the persisted record is missing, belongs to another
        // workflow or names a different request.
        if (
            reenrollmentLocked &&
            startedFromSensitiveRestore.isNotBlank() &&
            (persisted?.workflowType != "REENROLLMENT" || persisted.requestId != startedFromSensitiveRestore)
        ) {
            restoreLockedReenrollmentRequest(startedFromSensitiveRestore)
            return
        }

        if (persisted == null) return

        // At app restart this only restores the server request and shows the current status.
        val workflowType = persisted.workflowType
        val isReplacementWorkflow = workflowType == "REPLACEMENT"
        val isReenrollWorkflow = workflowType == "REENROLLMENT"
        val isDeviceWorkflow = isReplacementWorkflow || isReenrollWorkflow
        // A source device is rebuilt from the persisted fields, so the replacement screens can
        // show it before the first status reply.
        val sourceDevice = if (isDeviceWorkflow && persisted.sourceDeviceId.isNotBlank()) {
            DeviceReplacementDeviceDto(
                database_id = persisted.sourceDeviceId,
                device_id = persisted.sourceDeviceExternalId.ifBlank { persisted.sourceDeviceId },
                description = persisted.sourceDeviceDescription,
                primary_phone_number = persisted.phoneNumber,
            )
        } else {
            null
        }

        val restoredHint = when {
            isReenrollWorkflow -> "ממשיכים בבקשת הפעלה מחדש פעילה."
            isReplacementWorkflow -> "ממשיכים בבקשת החלפת מכשיר פעילה."
            else -> "ממשיכים בבקשת הוספת מכשיר פעילה."
        }

        // Re-enrollment resumes on email authorisation; the other workflows resume at STARTING
        // until the status refresh sets the real stage.
        _uiState.value = DeviceAdditionUiState(
            entryContext = DeviceAdditionEntryContext(
                message = restoredHint,
                userId = persisted.userId,
                fullName = persisted.fullName,
                email = persisted.email,
                actions = defaultActions(),
                rememberMe = persisted.rememberMe,
                preferredAction = if (isReenrollWorkflow) "REENROLL_EXISTING_DEVICE" else null,
                preferredSourceDeviceId = persisted.sourceDeviceId.takeIf { it.isNotBlank() },
            ),
            stage = if (isReenrollWorkflow) {
                DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION
            } else {
                DeviceAdditionStage.STARTING
            },
            selectedAction = when {
                isReenrollWorkflow -> "REENROLL_EXISTING_DEVICE"
                isReplacementWorkflow -> "REPLACE_EXISTING_DEVICE"
                else -> "ADD_ADDITIONAL_DEVICE"
            },
            workflowType = workflowType,
            requestId = persisted.requestId,
            requestToken = persisted.requestToken.takeIf { it.isNotBlank() },
            deviceId = persisted.deviceId,
            requestExpiresAt = persisted.requestExpiresAt,
            replacementStep = if (isDeviceWorkflow) DeviceReplacementStep.STARTING else DeviceReplacementStep.NONE,
            selectedSourceDeviceId = persisted.sourceDeviceId,
            selectedSourceDevice = sourceDevice,
            oldDeviceAvailable = persisted.oldDeviceAvailable,
            replacementReason = persisted.replacementReason,
            replacementReasonDetails = persisted.replacementReasonDetails,
            deviceDescription = persisted.deviceDescription,
            phoneNumber = persisted.phoneNumber,
            message = when {
                isReenrollWorkflow -> "משחזר את מצב בקשת ההפעלה מחדש ובודק אם אימות המייל הושלם."
                isReplacementWorkflow -> "משחזר את מצב בקשת החלפת המכשיר."
                else -> "משחזר את מצב בקשת הוספת המכשיר."
            },
            restoredPendingRequest = true,
        )

        if (isReenrollWorkflow) {
            // Keeps the re-enrollment lock and reminds the user with a notification.
            RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, persisted.requestId)
            RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(appContext, persisted.requestId)
        }

        viewModelScope.launch {
            // Refresh the status from the server; polling starts only if the request is still active.
            val stillActive = refreshStatusInternal(showBusy = false)
            if (stillActive) {
                startStatusPolling()
            }
        }
    }

    /**
     * Rebuilds a re-enrollment from its request id alone: sets the lock, shows the waiting screen,
     * persists a minimal record with this device's id and then checks the re-enrollment status.
     */
    private fun restoreLockedReenrollmentRequest(requestId: String) {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isBlank()) return

        RestoreReenrollmentManager.markDeviceReenrollmentLocked(
            context = appContext,
            requestId = normalizedRequestId
        )

        pollingJob?.cancel()
        finalizationJob?.cancel()
        clearFlashCallWindow()

        // No user data is available here, so the entry context only offers re-enrollment.
        val defaultEntryContext = DeviceAdditionEntryContext(
            message = "ממשיכים בקשת הפעלה מחדש פעילה.",
            fullName = "",
            email = "",
            actions = listOf(
                DeviceActionOptionDto(
                    code = "REENROLL_EXISTING_DEVICE",
                    label = "הפעלה מחדש של הטלפון הקיים"
                )
            ),
            preferredAction = "REENROLL_EXISTING_DEVICE"
        )

        _uiState.value = DeviceAdditionUiState(
            entryContext = defaultEntryContext,
            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
            selectedAction = "REENROLL_EXISTING_DEVICE",
            workflowType = "REENROLLMENT",
            replacementStep = DeviceReplacementStep.STARTING,
            requestId = normalizedRequestId,
            message = "משחזר את בקשת ההפעלה מחדש המאובטחת.",
            isBusy = true
        )

        viewModelScope.launch {
            try {
                CryptoManager.generateKeyPairIfNeeded()
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
                // The record holds just the request id and this device's id, which is all
                // readPersistedRequest requires for re-enrollment, so the request is found again
                // after a restart.
                val persistedRequest = PersistedDeviceAdditionRequest(
                    workflowType = "REENROLLMENT",
                    requestId = normalizedRequestId,
                    requestToken = "",
                    deviceId = identity.deviceId,
                    deviceDescription = "",
                    phoneNumber = "",
                    userId = "",
                    fullName = "",
                    email = "",
                    rememberMe = true,
                    requestExpiresAt = "",
                    requestExpiresAtMs = 0L,
                    sourceDeviceId = "",
                    sourceDeviceExternalId = "",
                    sourceDeviceDescription = "",
                    oldDeviceAvailable = null,
                    replacementReason = "",
                    replacementReasonDetails = ""
                )
                persistRequest(persistedRequest)
                _uiState.update {
                    it.copy(
                        deviceId = identity.deviceId,
                        isBusy = false,
                        errorMessage = null
                    )
                }
                // A true result keeps polling for the email; false means finalization was
                // launched, the ids were missing or the server did not know the request, and no
                // loop is started.
                val autoStarted = refreshDeviceReenrollmentStatusInternal(showBusy = false)
                if (autoStarted) {
                    startStatusPolling()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DEVICE_ADDITION", "Locked device reenrollment restore failed", error)
                // Restore failures keep the waiting screen and show the error; the lock set above
                // stays in place.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        selectedAction = "REENROLL_EXISTING_DEVICE",
                        workflowType = "REENROLLMENT",
                        replacementStep = DeviceReplacementStep.STARTING,
                        errorMessage = error.message ?: "לא ניתן לשחזר כרגע את בקשת ההפעלה מחדש. המכשיר נשאר נעול.",
                        isBusy = false,
                        message = null
                    )
                }
            }
        }
    }
    /**
     * Writes one request as plain preference entries after clearing the file. A null
     * oldDeviceAvailable is stored as false together with has_old_device_availability=false, so
     * readPersistedRequest can tell null from false.
     */
    private fun persistRequest(request: PersistedDeviceAdditionRequest) {
        prefs.edit()
            .clear()
            .putString("workflow_type", request.workflowType)
            .putString("request_id", request.requestId)
            .putString("request_token", request.requestToken)
            .putString("device_id", request.deviceId)
            .putString("device_description", request.deviceDescription)
            .putString("phone_number", request.phoneNumber)
            .putString("user_id", request.userId)
            .putString("full_name", request.fullName)
            .putString("email", request.email)
            .putBoolean("remember_me", request.rememberMe)
            .putString("request_expires_at", request.requestExpiresAt)
            .putLong("request_expires_at_ms", request.requestExpiresAtMs)
            .putString("source_device_id", request.sourceDeviceId)
            .putString("source_device_external_id", request.sourceDeviceExternalId)
            .putString("source_device_description", request.sourceDeviceDescription)
            .putBoolean("old_device_available", request.oldDeviceAvailable ?: false)
            .putBoolean("has_old_device_availability", request.oldDeviceAvailable != null)
            .putString("replacement_reason", request.replacementReason)
            .putString("replacement_reason_details", request.replacementReasonDetails)
            .apply()
    }

    /**
     * Reads and validates the stored request; a missing or unknown workflow type reads as
     * ADDITION. Invalid records are cleared as a side effect and null is returned.
     */
    private fun readPersistedRequest(): PersistedDeviceAdditionRequest? {
        val workflowType = prefs.getString("workflow_type", null)?.trim()?.uppercase(Locale.US)
            ?.takeIf { it == "ADDITION" || it == "REPLACEMENT" || it == "REENROLLMENT" }
            ?: "ADDITION"
        val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
        val requestToken = prefs.getString("request_token", null)?.trim().orEmpty()
        val deviceId = prefs.getString("device_id", null)?.trim().orEmpty()
        val deviceDescription = prefs.getString("device_description", null)?.trim().orEmpty()
        val phoneNumber = normalizePhoneForServer(prefs.getString("phone_number", null))
        val userId = prefs.getString("user_id", null)?.trim().orEmpty()
        val fullName = prefs.getString("full_name", null)?.trim().orEmpty()
        val email = prefs.getString("email", null)?.trim()?.lowercase(Locale.US).orEmpty()
        val rememberMe = prefs.getBoolean("remember_me", true)
        val requestExpiresAt = prefs.getString("request_expires_at", null)?.trim().orEmpty()
        val requestExpiresAtMs = prefs.getLong("request_expires_at_ms", 0L)
        val sourceDeviceId = prefs.getString("source_device_id", null)?.trim().orEmpty()
        val sourceDeviceExternalId = prefs.getString("source_device_external_id", null)?.trim().orEmpty()
        val sourceDeviceDescription = prefs.getString("source_device_description", null)?.trim().orEmpty()
        val oldDeviceAvailable = if (prefs.getBoolean("has_old_device_availability", false)) {
            prefs.getBoolean("old_device_available", false)
        } else {
            null
        }
        val replacementReason = prefs.getString("replacement_reason", null)?.trim()?.uppercase(Locale.US).orEmpty()
        val replacementReasonDetails = prefs.getString("replacement_reason_details", null)?.trim().orEmpty()

        val invalidBase = requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank() || deviceDescription.isBlank()
        // Reenrollment requests carry no token, description or expiry.
        val invalidRequest = if (workflowType == "REENROLLMENT") {
            requestId.isBlank() || deviceId.isBlank()
        } else {
            // Example: an addition persisted with an expiry of now plus 24 hours is valid until
            // then; read a second after that expiry, it is rejected and cleared.
            invalidBase || requestExpiresAtMs <= System.currentTimeMillis()
        }
        // Replacement also needs a source device, an availability answer and a reason; addition
        // also needs a phone.
        val invalidReplacement = workflowType == "REPLACEMENT" &&
            (sourceDeviceId.isBlank() || oldDeviceAvailable == null || replacementReason.isBlank())
        val invalidAddition = workflowType == "ADDITION" && phoneNumber.isBlank()
        if (
            invalidRequest ||
            invalidReplacement ||
            invalidAddition
        ) {
            // Clearing happens only when an id or token was stored, so reading an empty file does
            // not write to it.
            if (requestId.isNotBlank() || requestToken.isNotBlank()) {
                clearPersistedRequest()
            }
            return null
        }
        return PersistedDeviceAdditionRequest(
            workflowType = workflowType,
            requestId = requestId,
            requestToken = requestToken,
            deviceId = deviceId,
            deviceDescription = deviceDescription,
            phoneNumber = phoneNumber,
            userId = userId,
            fullName = fullName,
            email = email,
            rememberMe = rememberMe,
            requestExpiresAt = requestExpiresAt,
            requestExpiresAtMs = requestExpiresAtMs,
            sourceDeviceId = sourceDeviceId,
            sourceDeviceExternalId = sourceDeviceExternalId,
            sourceDeviceDescription = sourceDeviceDescription,
            oldDeviceAvailable = oldDeviceAvailable,
            replacementReason = replacementReason,
            replacementReasonDetails = replacementReasonDetails
        )
    }

    /**
     * Clears the whole preferences file and the in-memory flash-call window, including the
     * timed-out id.
     */
    private fun clearPersistedRequest() {
        prefs.edit().clear().apply()
        clearFlashCallWindow()
    }

    /**
     * Shows an error and drops the progress message and busy flag. Stage and jobs are left alone,
     * so a running poll continues.
     */
    private fun updateError(message: String) {
        _uiState.update {
            it.copy(
                isBusy = false,
                errorMessage = message,
                message = null
            )
        }
    }

    /**
     * Builds a DeviceFlowException from a JSON error body, keeping the route hints. canChangeRoute
     * is true when the server says so or names any suggested action. Any parse problem yields only
     * the fallback message. The error body can be read once, so this must be its only reader.
     */
    private fun responseFlowException(response: Response<*>, fallbackMessage: String): DeviceFlowException {
        return try {
            val raw = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
            val json = raw?.let { JSONObject(it) }
            DeviceFlowException(
                message = json?.optString("message")?.trim().orEmpty().ifBlank { fallbackMessage },
                code = json?.optString("code")?.trim().orEmpty().ifBlank { null },
                suggestedAction = json?.optString("suggested_action")?.trim()?.uppercase(Locale.US).orEmpty().ifBlank { null },
                canChangeRoute = json?.optBoolean("can_change_route", false) == true || json?.optString("suggested_action")?.trim().orEmpty().isNotBlank(),
                routeConfirmation = json?.optString("route_confirmation")?.trim().orEmpty().ifBlank { null }
            )
        } catch (_: Exception) {
            DeviceFlowException(message = fallbackMessage)
        }
    }

    /**
     * Returns the message field of a JSON error body, or the fallback when the body is empty, not
     * JSON or has a blank message. Example: {"message":"  "} yields the fallback.
     */
    private fun responseErrorMessage(response: Response<*>, fallbackMessage: String): String {
        return try {
            val raw = response.errorBody()?.string()
            if (raw.isNullOrBlank()) {
                fallbackMessage
            } else {
                JSONObject(raw).optString("message").trim().ifBlank { fallbackMessage }
            }
        } catch (_: Exception) {
            fallbackMessage
        }
    }

    /**
     * The codes must match the literals handled in selectAction.
     */
    private fun defaultActions(): List<DeviceActionOptionDto> = listOf(
        DeviceActionOptionDto(
            code = "ADD_ADDITIONAL_DEVICE",
            label = "הוספת טלפון נוסף"
        ),
        DeviceActionOptionDto(
            code = "REPLACE_EXISTING_DEVICE",
            label = "החלפת טלפון קיים"
        )
    )

    /**
     * Either the workflow type or the selected action is enough, which covers states where only
     * one of them has been set.
     */
    private fun isReplacementWorkflow(
        state: DeviceAdditionUiState = _uiState.value
    ): Boolean {
        return state.workflowType == "REPLACEMENT" ||
            state.selectedAction.equals("REPLACE_EXISTING_DEVICE", ignoreCase = true)
    }

    private fun isReenrollmentWorkflow(
        state: DeviceAdditionUiState = _uiState.value
    ): Boolean {
        return state.workflowType == "REENROLLMENT" ||
            state.selectedAction.equals("REENROLL_EXISTING_DEVICE", ignoreCase = true)
    }


    /**
     * Prompts for the replacement steps that backInReplacementSetup can return to; other steps get
     * a general continuation message.
     */
    private fun replacementStepMessage(
        step: DeviceReplacementStep
    ): String = when (step) {
        DeviceReplacementStep.SELECT_SOURCE_DEVICE -> "בחר מכשיר פעיל אחד שברצונך להחליף."
        DeviceReplacementStep.NEW_DEVICE_DETAILS -> "הזן שם למכשיר החדש."
        DeviceReplacementStep.REPLACEMENT_REASON -> "בחר את הסיבה להחלפת המכשיר."
        DeviceReplacementStep.OLD_DEVICE_AVAILABILITY -> "האם המכשיר הישן עדיין נמצא ברשותך וניתן להשתמש בו?\u200f"
        else -> "ממשיך בתהליך החלפת המכשיר."
    }

    /**
     * Shows Israeli mobile numbers in local form: +972501234567 becomes 0501234567. Other numbers
     * are shown normalised, or trimmed as given when normalisation leaves nothing.
     */
    private fun formatPhoneForUser(
        phone: String
    ): String {
        val normalized = normalizePhoneForServer(phone)

        return if (
            normalized.startsWith("+9725") &&
            normalized.length == 13
        ) {
            "0${normalized.removePrefix("+972")}"
        } else {
            normalized.ifBlank { phone.trim() }
        }
    }

    /**
     * Posts a success notification with the message, creating its channel first on Android 8.0 and
     * later, where notifications need a channel. Creating a channel that already exists is
     * allowed.
     */
    private fun postDeviceFlowSuccessNotification(
        message: String
    ) {
        val notificationManager = appContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as? NotificationManager ?: return

        val channelId = "verifro_device_flow_result_v1"

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "הודעות פעולה",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val notification = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle("VeriFro")
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
            .setAutoCancel(true)
            .build()

        runCatching {
            // The notification with id 92002 is cancelled before this one is shown; any failure is
            // only logged.
            notificationManager.cancel(92002)
            notificationManager.notify(
                93102,
                notification
            )
        }.onFailure { failure ->
            Log.w(
                "DEVICE_ADDITION",
                "Unable to post device-flow success notification: ${failure.javaClass.simpleName}"
            )
        }
    }

    /**
     * Normalises a phone towards +972 form. It strips everything but digits and '+', keeps an
     * existing +972 prefix, replaces a leading 0 with +972 and prefixes a bare 972 with '+'. Other
     * '+' numbers are kept, and everything else returns the digits. Examples: "050-1234567" gives
     * "+972501234567", "+1 555 0100" gives "+15550100", and null gives "".
     */
    private fun normalizePhoneForServer(
        phone: String?
    ): String {
        val cleaned = phone
            .orEmpty()
            .trim()
            .replace(
                Regex("[^0-9+]"),
                ""
            )

        if (cleaned.isBlank()) {
            return ""
        }

        if (cleaned.startsWith("+972")) {
            return cleaned
        }

        val digits = cleaned.replace(
            Regex("[^0-9]"),
            ""
        )

        return when {
            digits.startsWith("0") -> {
                "+972${digits.substring(1)}"
            }

            digits.startsWith("972") -> {
                "+$digits"
            }

            cleaned.startsWith("+") -> {
                cleaned
            }

            else -> {
                digits
            }
        }
    }

    /**
     * Accepts only the normalised form, +9725 followed by exactly 8 digits, for example
     * +972501234567. The local 050 form fails, so callers normalise first.
     */
    private fun isValidIsraeliMobileNumber(
        phone: String
    ): Boolean {
        return Regex("^\\+9725\\d{8}$").matches(phone)
    }

    /**
     * Converts a server timestamp to epoch milliseconds, or 0 when it is blank or cannot be
     * parsed; callers treat 0 as having no server deadline.
     */
    private fun parseServerTimestampMillis(
        value: String?
    ): Long {
        val cleaned = value
            .orEmpty()
            .trim()

        if (cleaned.isBlank()) {
            return 0L
        }

        // Numeric values up to 10^10 are taken as seconds, larger ones as milliseconds.
        cleaned.toLongOrNull()?.let { numericValue ->
            return if (numericValue <= 10_000_000_000L) {
                // Example: 1,000,000,000 is read as seconds and becomes 1,000,000,000,000 ms,
                // while 20,000,000,000 is already above the limit and is returned unchanged as
                // milliseconds.
                numericValue * 1_000L
            } else {
                numericValue
            }
        }

        // ISO-8601 forms with and without milliseconds. X accepts Z, +02 or +0200, and XXX accepts
        // +02:00; a time without any offset matches none of them and yields 0.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )

        patterns.forEach { pattern ->
            try {
                // A new formatter is made on every attempt, because SimpleDateFormat is not
                // thread-safe; strict parsing rejects values such as month 13.
                val formatter = SimpleDateFormat(
                    pattern,
                    Locale.US
                )

                formatter.timeZone = TimeZone.getTimeZone(
                    "UTC"
                )

                formatter.isLenient = false

                val date = formatter.parse(cleaned)
                if (date != null) {
                    return date.time
                }
            } catch (_: Exception) {
                // Try the next supported format.
            }
        }

        return 0L
    }

    /**
     * FAILED shows the server's failure reason when present; the other terminal statuses get fixed
     * replacement texts.
     */
    private fun replacementTerminalStatusMessage(
        status: String,
        failureReason: String?
    ): String {
        return when (status) {
            "FAILED" -> failureReason
                ?.takeIf { it.isNotBlank() }
                ?: "בקשת החלפת המכשיר נכשלה. יש להתחבר מחדש."

            "EXPIRED" -> "תוקף בקשת החלפת המכשיר פג. יש להתחבר מחדש."

            "CANCELLED" -> "בקשת החלפת המכשיר בוטלה."

            else -> "בקשת החלפת המכשיר הסתיימה."
        }
    }

    /**
     * Same mapping as the replacement version, with addition texts.
     */
    private fun terminalStatusMessage(
        status: String,
        failureReason: String?
    ): String {
        return when (status) {
            "FAILED" -> failureReason
                ?.takeIf { it.isNotBlank() }
                ?: "בקשת הוספת המכשיר נכשלה. יש להתחבר מחדש."

            "EXPIRED" -> "תוקף בקשת הוספת המכשיר פג. יש להתחבר מחדש."

            "CANCELLED" -> "בקשת הוספת המכשיר בוטלה."

            else -> "בקשת הוספת המכשיר הסתיימה."
        }
    }

    /**
     * Forgets the current deadline. The timed-out id is kept only when a caller passes false, as
     * the server-reported failure paths do, so the same id stays expired.
     */
    private fun clearFlashCallWindow(
        clearTimedOutRequest: Boolean = true
    ) {
        flashCallVerificationRequestId = null
        flashCallDeadlineAtMs = null

        if (clearTimedOutRequest) {
            timedOutFlashCallVerificationRequestId = null
        }
    }

    /**
     * Carries the route hints of an error response, namely the suggested action, the change-route
     * flag and the confirmation text, from responseFlowException to the catch in
     * submitAdditionalDevice.
     */
    private class DeviceFlowException(
        message: String,
        val code: String? = null,
        val suggestedAction: String? = null,
        val canChangeRoute: Boolean = false,
        val routeConfirmation: String? = null
    ) : Exception(
        message
    )


    // Pending device addition or replacement request; the source device and replacement
    // fields default to empty when the workflow does not use them.
    private data class PersistedDeviceAdditionRequest(
        val workflowType: String = "ADDITION",
        val requestId: String,
        val requestToken: String,
        val deviceId: String,
        val deviceDescription: String,
        val phoneNumber: String,
        val userId: String,
        val fullName: String,
        val email: String,
        val rememberMe: Boolean,
        val requestExpiresAt: String,
        val requestExpiresAtMs: Long,
        val sourceDeviceId: String = "",
        val sourceDeviceExternalId: String = "",
        val sourceDeviceDescription: String = "",
        val oldDeviceAvailable: Boolean? = null,
        val replacementReason: String = "",
        val replacementReasonDetails: String = ""
    )
}
