package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.network.DeviceReplacementDeviceDto
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Holds a single state flow for the addition, replacement and re-enrollment flows, and the polling
 * and finalization jobs that update it.
 */
class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    // This class manages the whole process of adding, replacing, or re-enrolling an existing device.

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    private val appContext = application.applicationContext

    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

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

        // The window is registered before the blank-field check, so it is recorded even when the
        // check then throws.
        val expiresAtMs = registerFlashCallWindow(cleanVerificationRequestId, expiresAt)

        // Every field is required for a replacement; an empty value after trimming aborts with an
        // exception before anything is written.
        if (
            cleanReplacementRequestId.isBlank() ||
            cleanReplacementToken.isBlank() ||
            cleanVerificationRequestId.isBlank() ||
            cleanPhone.isBlank() ||
            cleanGateway.isBlank() ||
            cleanDeviceId.isBlank() ||
            cleanNonce.isBlank()
        ) {
            throw java.lang.Exception("תשובת השרת חסרה פרטים לביצוע שיחת האימות.")
        }

        // clear() drops any earlier verification state first, so keys from a previous flow, such
        // as another context's request id, cannot mix with this one.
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

        // Only the verification id, numbers and nonce are checked here; request id, token and
        // device id are passed on as given, without trimming.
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
     * Order matters: a completed locked re-enrollment is handled first, then a mismatched locked
     * re-enrollment, and only then the persisted request.
     */
    private fun restorePendingRequestIfAvailable() {
        val persisted = readPersistedRequest()
        val startedFromSensitiveRestore =
            RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(appContext).orEmpty().trim()
        val reenrollmentLocked = RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)
        val reenrollmentCryptographicallyCompleted =
            RestoreReenrollmentManager.isDeviceReenrollmentCryptographicallyCompleted(appContext)

        // A locked re-enrollment that has already completed cryptographically takes priority over
        // any persisted request: polling and finalization stop and the screen goes straight to the
        // completed state.
        if (reenrollmentLocked && reenrollmentCryptographicallyCompleted) {
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.value = DeviceAdditionUiState(
                entryContext = DeviceAdditionEntryContext(
                    sessionHint = "ההפעלה מחדש הושלמה בהצלחה.",
                    prefillUserId = "",
                    prefillFullName = "",
                    prefillEmail = "",
                    prefillPhone = "",
                    nextPhoneVerificationDigits = 0,
                    forcedWorkflowType = "REENROLL_EXISTING_DEVICE",
                    actions = listOf(
                        DeviceActionOptionDto(
                            code = "REENROLL_EXISTING_DEVICE",
                            label = "הפעלה מחדש של הטלפון הקיים",
                        ),
                    ),
                    rememberMe = true,
                    cryptographicReEnrollRequired = true,
                ),
                stage = DeviceAdditionStage.COMPLETED,
                selectedActionCode = "REENROLL_EXISTING_DEVICE",
                workflowType = "REENROLLMENT",
                replacementStep = DeviceReplacementStep.COMPLETED,
                responseState = "COMPLETED",
                mobileAuthorizationRequired = false,
                shouldRestoreSessionFlow = false,
                isWaitingForPhoneVerification = false,
                autoReenrollIfCryptographicallyComplete = false,
                isRefreshingStatus = false,
                isWaitingForMobileAuthorization = false,
                visibleMessage = "ההפעלה מחדש הושלמה בהצלחה.",
                reenrollmentCompletedNotice = true,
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
                isRestoredSession = true,
            )
            return
        }

        // A locked re-enrollment started from a restore wins when the persisted request is
        // missing, belongs to another workflow, or has a different id. When persisted is null, the
        // first comparison is already true, so the second is never reached.
        if (
            reenrollmentLocked &&
            startedFromSensitiveRestore.isNotBlank() &&
            (persisted?.workflowType != "REENROLLMENT" || persisted.requestId != startedFromSensitiveRestore)
        ) {
            restoreLockedReenrollmentRequest(startedFromSensitiveRestore)
            return
        }

        // With no lock to honour and nothing persisted, there is no request to resume.
        if (persisted == null) return

        // At app restart this only restores the server request and shows the current status.
        val workflowType = persisted.workflowType
        val isReplacementWorkflow = workflowType == "REPLACEMENT"
        val isReenrollWorkflow = workflowType == "REENROLLMENT"
        val isDeviceWorkflow = isReplacementWorkflow || isReenrollWorkflow
        // A source device is built only for replacement or re-enrollment and only when an id was
        // stored; a blank external id falls back to the internal id.
        val sourceDevice = if (isDeviceWorkflow && persisted.sourceDeviceId.isNotBlank()) {
            DeviceReplacementDeviceDto(
                deviceId = persisted.sourceDeviceId,
                externalDeviceId = persisted.sourceDeviceExternalId.ifBlank { persisted.sourceDeviceId },
                description = persisted.sourceDeviceDescription,
                resolvedPhoneNumber = persisted.phoneNumber,
            )
        } else {
            null
        }

        val restoredHint = when {
            isReenrollWorkflow -> "ממשיכים בבקשת הפעלה מחדש פעילה."
            isReplacementWorkflow -> "ממשיכים בבקשת החלפת מכשיר פעילה."
            else -> "ממשיכים בבקשת הוספת מכשיר פעילה."
        }

        _uiState.value = DeviceAdditionUiState(
            entryContext = DeviceAdditionEntryContext(
                sessionHint = restoredHint,
                prefillUserId = persisted.userId,
                prefillFullName = persisted.fullName,
                prefillEmail = persisted.email,
                prefillPhone = "",
                nextPhoneVerificationDigits = 0,
                actions = defaultActions(),
                rememberMe = persisted.rememberMe,
                forcedWorkflowType = if (isReenrollWorkflow) "REENROLL_EXISTING_DEVICE" else null,
                sourceDeviceId = persisted.sourceDeviceId.takeIf { it.isNotBlank() },
                cryptographicReEnrollRequired = isReenrollWorkflow,
            ),
            stage = if (isReenrollWorkflow) {
                // Re-enrollment resumes at the email authorization stage, while addition and
                // replacement resume at STARTING and rely on the status refresh to move forward.
                DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION
            } else {
                DeviceAdditionStage.STARTING
            },
            selectedActionCode = when {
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
            sourceDeviceId = persisted.sourceDeviceId,
            sourceDevice = sourceDevice,
            oldDeviceAvailable = persisted.oldDeviceAvailable,
            replacementReason = persisted.replacementReason,
            replacementReasonDetails = persisted.replacementReasonDetails,
            newDeviceDescription = persisted.deviceDescription,
            phoneNumber = persisted.phoneNumber,
            mobileAuthorizationRequired = isReenrollWorkflow,
            shouldRestoreSessionFlow = !isReenrollWorkflow,
            autoReenrollIfCryptographicallyComplete = isReenrollWorkflow,
            isRefreshingStatus = true,
            visibleMessage = when {
                isReenrollWorkflow -> "משחזר את מצב בקשת ההפעלה מחדש ובודק אם אימות המייל הושלם."
                isReplacementWorkflow -> "משחזר את מצב בקשת החלפת המכשיר."
                else -> "משחזר את מצב בקשת הוספת המכשיר."
            },
            isRestoredSession = true,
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

}
