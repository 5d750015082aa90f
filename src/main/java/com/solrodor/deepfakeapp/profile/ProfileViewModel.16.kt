package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.network.PhoneBindingStatusResponse
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    companion object Defaults {
        private val TERMINAL_PHONE_BINDING_STATUSES = setOf(
            "FAILED",
            "EXPIRED",
            "ACTIVE",
        )
    }

    private var phoneBindingStatusPollingJob: Job? = null

    private fun applyPhoneBindingStatus(
        body: PhoneBindingStatusResponse,
    ) {
        // Locale.US keeps the uppercase mapping the same on every device, so comparisons against
        // the status constants do not depend on the user's locale.
        val normalizedStatus = body.status.orEmpty().uppercase(Locale.US)
        val message = phoneBindingStatusMessage(
            status = normalizedStatus,
            serverMessage = body.message,
            failureReason = body.failure_reason,
        )
        if (normalizedStatus == "FLASH_CALL_PENDING") {
            val verificationRequestId = body.phone_verification_request_id?.trim().orEmpty()
            val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)
            val nonce = body.flash_call_nonce?.trim().orEmpty()
            // Flash Call state is persisted only when the verification id, gateway number and
            // nonce are all present. A partial pending response saves nothing.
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
        // the flags are always overwritten, with null included. Busy stays true until the status
        // reaches FAILED, EXPIRED or ACTIVE, and unknown or empty statuses count as non-terminal.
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
                    nonce = body.flash_call_nonce,
                    expiresAt = body.flash_call_expires_at,
                    statusMessage = message,
                    finalSignaturePayload = body.final_signature_payload,
                    canRetryFlashCall = body.can_retry_flash_call,
                    flashCallRetryInProgress = false,
                    canRefreshSourceDeviceApprovalChallenge = body.can_refresh_source_device_approval_challenge,
                    canUseSourceUnavailableFlow = body.can_use_source_unavailable_flow,
                    canRefreshFinalChallenge = body.can_refresh_final_challenge,
                    canCancel = body.can_cancel,
                    cancelInProgress = false,
                    busy = !TERMINAL_PHONE_BINDING_STATUSES.contains(normalizedStatus),
                    inlineErrorMessage = null,
                ),
            )
        }
    }

    private fun startPhoneBindingStatusPolling(requestId: String) {
        val currentRequestId = requestId.trim()
        // A blank id starts nothing and leaves any running loop untouched.
        if (currentRequestId.isBlank()) {
            return
        }
        // Only one polling loop runs at a time. A new request cancels the loop for the previous
        // one before starting.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        requestId = currentRequestId,
                        busy = true,
                    ),
                )
            }
            // The deadline is resolved once per polling run and is not extended by later
            // responses.
            val deadlineAtMs = resolvePhoneBindingFlashCallDeadlineAtMs(currentRequestId)
            var deadlineReached = false
            var attempt = 0
            // A pending Flash Call is checked every second until its deadline, other statuses every 3 seconds.
            while (isActive && attempt < 200) {
                // The status is read from UI state on every pass. A refresh that moves the flow
                // into or out of FLASH_CALL_PENDING changes the next interval.
                val normalizedStatus = _uiState.value.phoneBindingFlow.status.orEmpty().uppercase(Locale.US)
                val pollingDelayMs = if (normalizedStatus == "FLASH_CALL_PENDING") {
                    val remainingMs = deadlineAtMs - System.currentTimeMillis()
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
                    // The wait is capped at the time left, so the last poll lands on the deadline.
                    // For example, 2500 ms left waits 1000 ms, and 400 ms left waits 400 ms.
                    minOf(1000L, remainingMs)
                } else {
                    3000L
                }
                delay(pollingDelayMs)
                attempt++
                val shouldContinue = refreshPhoneBindingStatusInternal(
                    requestId = currentRequestId,
                    showBusy = false,
                )
                // The refresh result decides whether polling goes on, so a terminal or failed
                // refresh stops the loop.
                if (!shouldContinue) {
                    break
                }
                // This check runs after each refresh, so a response that is still pending past the
                // deadline ends the loop. The pending Flash Call state is then cleared below
                // rather than waiting another cycle.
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
            // Only the run that owns the current request clears busy. If a newer request id took
            // over the flow, its busy flag is left as it is.
            _uiState.update { current ->
                if (current.phoneBindingFlow.requestId?.trim() != currentRequestId) {
                    current
                } else {
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            busy = false,
                        ),
                    )
                }
            }
        }
    }

    private val _uiState = MutableStateFlow(ProfileUiState())
}
