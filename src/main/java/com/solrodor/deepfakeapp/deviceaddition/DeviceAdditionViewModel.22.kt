package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.DeviceReplacementStatusResponse
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    companion object

    private val appContext = application.applicationContext

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private var finalizationJob: Job? = null

    private var timedOutFlashCallVerificationRequestId: String? = null

    /**
     * Applies one device-replacement status response to the UI state and starts any follow-up work
     * it calls for. Returns true only when the flow is left waiting on the server (old-device
     * approval, a pending flash call, a security wait, or an unrecognised status). Returns false
     * when the step failed, ended, or has handed off to a coroutine launched here.
     */
    private fun applyReplacementStatus(body: DeviceReplacementStatusResponse): Boolean {
        // Status strings are compared upper-case under Locale.US, so the matching stays the same
        // whatever the device locale is. A null status becomes an empty string, which falls
        // through to the else branch.
        val status = body.status.orEmpty().trim().uppercase(Locale.US)
        val currentState = _uiState.value
        val phoneStatus = body.phone_verification?.status.orEmpty().trim().uppercase(Locale.US)
        // A retry is offered only when the server allows it and the phone check has actually ended
        // as FAILED or EXPIRED. The server flag alone, while a call is still pending, does not
        // enable retry.
        val canRetryFlashCall = body.can_retry_flash_call && (phoneStatus == "FAILED" || phoneStatus == "EXPIRED")
        // Picks the first non-blank text in this order: the explicit user instruction, then the
        // old-device challenge instruction, then the generic message.
        val userInstruction = body.user_instruction?.takeIf { it.isNotBlank() }
            ?: body.old_device_challenge?.instruction?.takeIf { it.isNotBlank() }
            ?: body.message?.takeIf { it.isNotBlank() }
        // Any status other than a pending phone verification ends the flash-call window. A window
        // left open would outlive the step it belongs to.
        if (status != "PHONE_VERIFICATION_PENDING") clearFlashCallWindow()
        // If the user chose the route without the old phone, a request for old-device approval
        // contradicts that choice. The flow stops here before any state from this response is
        // applied.
        if (currentState.oldDeviceAvailable == false && status == "OLD_DEVICE_APPROVAL_PENDING") {
            updateError("השרת ביקש אישור מהטלפון הישן למרות שנבחר מסלול ללא הטלפון הישן. התהליך נעצר מטעמי אבטחה.")
            return false
        }
        // This base copy is applied for every status before the per-status branch below. Fields
        // that the server leaves null or blank keep their current values where a fallback is
        // given; all other fields are overwritten, including with null.
        _uiState.update { state ->
            val sourceDevice = body.source_device ?: state.selectedSourceDevice
            state.copy(
                selectedAction = "REPLACE_EXISTING_DEVICE",
                flowType = "REPLACEMENT",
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
                nonce = body.phone_verification?.nonce,
                expiresAt = body.phone_verification?.expires_at,
                sessionExpiresAt = body.request_expires_at,
                canRetryFlashCall = canRetryFlashCall,
                canResendEmail = body.can_resend_email,
                canCancel = body.can_cancel,
                canChangeRoute = body.can_change_route,
                changeRouteEndpoint = body.change_route_endpoint,
                routeSummary = body.route_summary,
                userInstruction = userInstruction,
                newDeviceInstruction = body.old_device_challenge?.instruction,
                newDevicePairingRequired = body.old_device_challenge?.pairing_required == true,
                newDevicePairingCode = body.old_device_challenge?.pairing_code,
                newDevicePairingUri = body.old_device_challenge?.pairing_uri,
                newDevicePairingCodeLength = body.old_device_challenge?.pairing_code_length,
                newDevicePairingCompleted = false,
                securityWaitRequired = body.security_wait_required,
                securityWaitCompleted = body.security_wait_completed,
                securityWaitUntilEpoch = body.security_wait_until,
                securityWaitRemainingSeconds = body.security_wait_remaining_seconds,
                isLoading = false,
                error = null,
                remoteStatus = status,
                remoteNextStep = body.next_step
            )
        }
        // Each branch overrides the stage and step fields of the base copy above. Because of that,
        // the branches must run after it.
        when (status) {
            "OLD_DEVICE_APPROVAL_PENDING" -> {
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        replacementStep = DeviceReplacementStep.WAITING_OLD_DEVICE_APPROVAL,
                        isLoading = false,
                        deviceFlowSuccessWaiting = true,
                        status = userInstruction ?: "נשלחה התראה לטלפון הישן. פתח בו את אפליקציית וריפרו וסרוק את קוד ההתאמה כדי לאשר את ההחלפה",
                        isResendingEmail = false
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
                        newDeviceInstruction = null,
                        newDevicePairingRequired = false,
                        newDevicePairingCode = null,
                        newDevicePairingUri = null,
                        newDevicePairingCodeLength = null,
                        isLoading = true,
                        deviceFlowSuccessWaiting = false,
                        status = "האישור מהטלפון הישן התקבל. מתחיל אימות אוטומטי של אותו מספר בטלפון החדש.",
                        isResendingEmail = false
                    )
                }
                // Verification of the same number on the new phone starts right away. A failure is
                // shown as an error instead of escaping from the coroutine.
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
                // The server reports the flash call as not completed and retryable. Stored
                // receiver state is cleared first, so that a late incoming call cannot complete
                // this stale attempt.
                if (canRetryFlashCall) {
                    IncomingCallReceiver.clearPendingPhoneVerificationState(
                        appContext,
                        "device_replacement_flash_call_not_completed"
                    )
                    // Remembers which verification attempt timed out. The response id is
                    // preferred, and the id already in state is the fallback; either one is used
                    // only when non-blank after trimming.
                    timedOutFlashCallVerificationRequestId = body.phone_verification_request_id
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: _uiState.value.phoneVerificationRequestId
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }
                    // Unlike the call at the top, this passes false to clearFlashCallWindow.
                    clearFlashCallWindow(false)
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                            replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                            canRetryFlashCall = true,
                            isLoading = false,
                            deviceFlowSuccessWaiting = false,
                            status = null,
                            error = "לא הצלחנו להשלים את אימות מספר הטלפון בתוך 20 שניות. ייתכן שהמספר אינו נכון, שהטלפון אינו זמין לאימות או שקיימת תקלה בשיחת האימות. אנא בדוק את המספר ונסה שוב"
                        )
                    }
                    return false
                }
                // The flash-call data is saved again only when the request id, gateway number and
                // nonce are all present. Without these three the receiver could not match the
                // incoming call.
                body.phone_verification?.let { verification ->
                    val requestId = body.phone_verification_request_id
                    // Uses the state captured before the base copy. Request id, token and device
                    // id therefore come from the values held before this response was applied.
                    val storedState = currentState
                    if (!requestId.isNullOrBlank() && !verification.gateway_phone_number.isNullOrBlank() && !verification.nonce.isNullOrBlank()) {
                        // A failure to persist is logged and does not stop the flow. The UI still
                        // moves on to wait for the flash call.
                        runCatching {
                            saveReplacementFlashCallState(
                                requestId = storedState.requestId.orEmpty(),
                                requestToken = storedState.requestToken.orEmpty(),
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
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        replacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                        canRetryFlashCall = false,
                        isLoading = false,
                        deviceFlowSuccessWaiting = true,
                        error = null,
                        status = userInstruction ?: "השאר את המסך פתוח בטלפון החדש. שיחת אימות קצרה תוודא שזהו אותו מספר שהיה בטלפון הישן."
                    )
                }
                return true
            }
            "FINAL_DEVICE_CONFIRMATION_PENDING" -> {
                // The security wait holds back finalization until the server reports the wait as
                // completed.
                if (body.security_wait_required && !body.security_wait_completed) {
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                            replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                            canResendEmail = false,
                            isLoading = false,
                            deviceFlowSuccessWaiting = true,
                            status = userInstruction ?: "אימות המספר והחתימה הראשונית הושלמו. תקופת ההגנה עדיין פעילה עד שניתן יהיה להשלים את ההחלפה.",
                            isResendingEmail = false
                        )
                    }
                    return true
                }
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        replacementStep = DeviceReplacementStep.FINALIZING,
                        canResendEmail = false,
                        isLoading = true,
                        deviceFlowSuccessWaiting = false,
                        error = null,
                        status = "כל האימותים הושלמו. משלים כעת את האישור הקריפטוגרפי של הטלפון החדש."
                    )
                }
                // Guards against starting a second finalization while one is still running.
                // Repeated status polls that return the same status reuse the job that is already
                // active.
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch {
                        finalizeDeviceReplacement(body.final_challenge?.signature_payload)
                    }
                }
                return false
            }
            "EMAIL_CONFIRMATION_PENDING",
            "PHONE_VERIFIED" -> {
                // The phone number is verified at this point, so pending flash-call state is no
                // longer needed whether the flow waits or finalizes.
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
                            newDevicePairingCompleted = false,
                            isLoading = false,
                            deviceFlowSuccessWaiting = true,
                            status = userInstruction ?: "אימות המספר הושלם. תקופת ההגנה פעילה עד שניתן יהיה להשלים את ההחלפה.",
                            isResendingEmail = false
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
                        newDevicePairingCompleted = false,
                        isLoading = true,
                        deviceFlowSuccessWaiting = false,
                        status = "אימות המספר הושלם. משלים את החלפת הטלפון בחתימה מהמכשיר החדש.",
                        isResendingEmail = false
                    )
                }
                // This uses the same single-job guard as the final-confirmation branch. Both
                // branches share finalizationJob, so only one of them can be finalizing at a time.
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch {
                        finalizeDeviceReplacement(body.final_challenge?.signature_payload)
                    }
                }
                return false
            }
            "COMPLETED" -> {
                // Completion clears the persisted request, the pending call state, the pending
                // device action and the unknown-device notice. This keeps a restart from resuming
                // a replacement that has already finished.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_replacement_completed_without_login_token"
                )
                PendingDeviceActionManager.markCompleted(appContext)
                RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
                val completedUiState = _uiState.value
                // A restore re-enrollment is recorded through the restore manager. Every other
                // entry path instead shows a success notification.
                if (completedUiState.entryContext?.restoreReenrollment == true) {
                    RestoreReenrollmentManager.markRestoreCompleted(
                        appContext = appContext,
                        deviceDescription = body.completed_device?.description
                            ?: body.requested_device?.description
                    )
                } else {
                    // Falls back to a generic "the new phone" label when the server names neither
                    // the completed device nor the requested device.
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
                        retryingFlashCall = false,
                        canChangeRoute = false,
                        deviceFlowSuccessWaiting = false,
                        isCompleted = true,
                        completion = DeviceAdditionCompletion(
                            deviceId = null,
                            credentialId = null,
                            nickname = null,
                            phoneVerificationId = null,
                            phoneMasked = body.phone_verification?.phone_number ?: state.phoneNumber,
                            deviceDescription = body.completed_device?.description
                                ?: body.requested_device?.description,
                            loginReady = true,
                            message = "החלפת הטלפון כבר הושלמה. יש להתחבר מחדש כדי להמשיך."
                        )
                    )
                }
                return false
            }
            "NEW_DEVICE_CHALLENGE_ISSUED" -> {
                // The initial challenge is trimmed, and a missing or blank payload stops the flow
                // with an error instead of sending an empty signature request.
                val challenge = body.initial_challenge?.signature_payload.orEmpty().trim()
                if (challenge.isBlank()) {
                    updateError("אתגר אישור הטלפון החדש אינו זמין. יש להתחבר מחדש.")
                    return false
                }
                viewModelScope.launch {
                    try {
                        // Signs using the ids from the state captured before this response. A
                        // missing request id, token or device id is passed as an empty string.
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
                // Terminal statuses clear the persisted request and the call state, and remove
                // cancel and route-change options. The status itself is included in the reason
                // string passed to the receiver.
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
                        deviceFlowSuccessWaiting = false,
                        status = replacementTerminalStatusMessage(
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

}
