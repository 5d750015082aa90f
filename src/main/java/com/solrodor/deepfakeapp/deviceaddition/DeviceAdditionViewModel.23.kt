package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.DeviceAdditionStatusResponse
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(
    application: Application
) : AndroidViewModel(application) {

    companion object

    private val appContext = application.applicationContext

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private var finalizationJob: Job? = null

    private var timedOutFlashCallVerificationRequestId: String? = null

    // Returns true while the server status still has to be polled.
    private fun applyStatus(response: DeviceAdditionStatusResponse): Boolean {
        // Status is compared case- and whitespace-insensitively; a null status becomes an empty
        // string, matches no branch below and falls through to the final else, so polling
        // continues.
        val normalizedStatus = response.status.orEmpty().trim().uppercase(Locale.US)
        // Captured before the update below so the request id, token and device id used later come
        // from the state that existed before this response was applied.
        val existingState = _uiState.value

        // The shown instruction prefers user_instruction, then approval_instruction, then message,
        // skipping blank values; if all are blank it is null and branches supply their own
        // fallback text.
        val userInstruction = response.user_instruction?.takeIf { it.isNotBlank() }
            ?: response.approval_instruction?.takeIf { it.isNotBlank() }
            ?: response.message?.takeIf { it.isNotBlank() }

        // Any status other than PHONE_VERIFICATION_PENDING closes the flash call window, so a
        // stale call window never survives a move to another stage.
        when (normalizedStatus) {
            "PHONE_VERIFICATION_PENDING" -> Unit
            else -> clearFlashCallWindow()
        }

        // Every response overwrites the server-driven fields, including with nulls, so fields
        // missing from a response are cleared; only deviceDescription and phoneNumber keep the
        // previous value when absent or blank.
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
                isSubmitting = false,
                isLoading = false,
                errorMessage = null
            )
        }

        // Each branch returns whether polling must continue: true only for states still waiting on
        // an external party, false when the client takes over or the flow has ended.
        when (normalizedStatus) {
            "DEVICE_CHALLENGE_ISSUED" -> {
                val payload = response.initial_signature_payload.orEmpty().trim()

                // Without a payload the initial device signature cannot be produced, so the flow
                // stops with an error instead of polling.
                if (payload.isBlank()) {
                    updateError("אתגר אישור הטלפון אינו זמין. יש להתחבר מחדש.")
                    return false
                }

                // The signature confirmation runs asynchronously; polling stops here and the
                // outcome is reported by that call or by updateError.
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
                // When the server allows a retry, the previous flash call attempt is treated as
                // finished: the pending verification state is cleared and the user is asked how to
                // continue.
                if (response.can_retry_flash_call) {
                    IncomingCallReceiver.clearPendingPhoneVerificationState(
                        appContext,
                        "device_addition_flash_call_not_completed"
                    )

                    // Keeps the id of the attempt that failed, preferring the server value and
                    // falling back to the current state; blank ids count as absent.
                    timedOutFlashCallVerificationRequestId = response.phone_verification_request_id
                        ?.trim()
                        ?.takeIf { it.isNotBlank() }
                        ?: _uiState.value.phoneVerificationRequestId
                            ?.trim()
                            ?.takeIf { it.isNotBlank() }

                    // clearTimedOutRequest is false so the id just recorded above is not wiped by
                    // the window reset.
                    clearFlashCallWindow(clearTimedOutRequest = false)

                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                            canRetryFlashCall = true,
                            isLoading = false,
                            isPolling = false,
                            statusMessage = null,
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

                // Flash call state is saved only when all three values are present; otherwise
                // polling still proceeds without persisted state.
                if (!requestId.isNullOrBlank() && !gateway.isNullOrBlank() && !nonce.isNullOrBlank()) {
                    // A failure to persist is logged but does not interrupt verification.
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

                // No retry is offered while the call is still expected, and polling stays on to
                // detect the outcome.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        canRetryFlashCall = false,
                        isLoading = false,
                        isPolling = true,
                        statusMessage = userInstruction ?: "מתבצע אימות למספר הטלפון הראשי",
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
                        isSubmitting = false,
                        isLoading = true,
                        isPolling = false,
                        statusMessage = "מספר הטלפון אומת. משלים את האישור הסופי מתוך האפליקציה.",
                        isCancelling = false
                    )
                }

                // The three finalizing statuses share one job; if a finalization is already
                // running, a repeated status from polling must not start a second one.
                if (
                    finalizationJob?.isActive == true
                ) {
                    return false
                }

                // The final signature payload may be null; finalizeDeviceAddition receives it as
                // is.
                finalizationJob = viewModelScope.launch {
                    finalizeDeviceAddition(
                        statusSignaturePayload = response.final_signature_payload
                    )
                }

                return false
            }

            "PHONE_VERIFIED" -> {
                // The phone is verified, so any pending incoming-call verification state is no
                // longer needed.
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_addition_phone_verified"
                )

                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        canRetryFlashCall = false,
                        canResendEmail = false,
                        isSubmitting = false,
                        isLoading = true,
                        isPolling = false,
                        statusMessage = "מספר הטלפון הראשי אומת. משלים את הוספת הטלפון",
                        isCancelling = false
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
                        isLoading = true,
                        isPolling = false,
                        statusMessage = "כל האימותים הושלמו. משלים כעת את האישור הקריפטוגרפי של הטלפון החדש.",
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
                // A retryable approval failure stops polling and shows choices instead of waiting
                // further.
                if (response.can_retry_existing_device_approval) {
                    _uiState.update { state ->
                        state.copy(
                            stage = DeviceAdditionStage.STARTING,
                            canRetryExistingDeviceApproval = true,
                            isLoading = false,
                            isPolling = false,
                            statusMessage = null,
                            errorMessage = "לא ניתן לאמת טלפון פעיל בחשבונך. מה ברצונך לעשות?",
                            isCancelling = false
                        )
                    }

                    return false
                }

                // Pairing details are cleared while waiting for the active phone, so an old
                // pairing code is not shown during approval.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        canRetryExistingDeviceApproval = false,
                        pairingRequired = false,
                        pairingCode = null,
                        pairingUri = null,
                        pairingCodeLength = null,
                        isLoading = false,
                        isPolling = true,
                        statusMessage = "מתבצע אימות מול טלפון פעיל בחשבונך",
                        isCancelling = false
                    )
                }

                return true
            }

            "EXISTING_DEVICE_APPROVED" -> {
                // Pairing data and the approval instruction are dropped because the active phone
                // has already approved.
                _uiState.update { state ->
                    state.copy(
                        stage = DeviceAdditionStage.STARTING,
                        approvalInstruction = null,
                        pairingRequired = false,
                        pairingCode = null,
                        pairingUri = null,
                        pairingCodeLength = null,
                        isLoading = true,
                        isPolling = false,
                        statusMessage = "האימות מול טלפון פעיל בחשבונך הצליח. מתחיל אימות של מספר הטלפון הראשי",
                        isCancelling = false
                    )
                }

                // Phone verification starts immediately; polling stops, and later status comes
                // from that call.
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
                // Completion clears every persisted trace of the request and the pending
                // verification before the UI switches to COMPLETED.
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
                        isCompleted = true,
                        completion = DeviceAdditionCompletion(
                            loginToken = null,
                            sessionToken = null,
                            userId = response.user_id,
                            completedIdentityId = response.completed_identity_id,
                            phoneNumber = response.phone_number,
                            deviceDescription = response.device_description,
                            loginTokenSaved = true,
                            successMessage = "הטלפון ״${response.device_description.orEmpty()}״ שהמספר הראשי שלו הוא ${formatPhoneForUser(response.phone_number.orEmpty())} נוסף בהצלחה לחשבונך"
                        )
                    )
                }

                return false
            }

            "FAILED",
            "EXPIRED",
            "CANCELLED" -> {
                // FAILED, EXPIRED and CANCELLED all end the flow: persisted request and pending
                // call state are removed, and the status name is included in the clear reason,
                // e.g. "device_addition_terminal_EXPIRED".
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
                        statusMessage = terminalStatusMessage(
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

}
