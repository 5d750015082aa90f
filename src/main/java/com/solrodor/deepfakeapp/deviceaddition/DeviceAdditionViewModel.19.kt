package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext
    private var pollingJob: Job? = null
    private var consecutivePollingFailures = 0
    private var flashCallVerificationRequestId: String? = null
    private var flashCallDeadlineAtMs: Long? = null
    private var timedOutFlashCallVerificationRequestId: String? = null

    /**
     * Waiting means the server status is pending and a retry has not been offered; once
     * canRetryFlashCall is set, the timeout path stops firing.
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
        // A verification id already marked as timed out keeps a zero deadline, so re-registering
        // it cannot reopen a fresh 20-second window and polling fails it at once.
        if (normalizedVerificationId != null &&
            timedOutFlashCallVerificationRequestId == normalizedVerificationId
        ) {
            flashCallVerificationRequestId = normalizedVerificationId
            flashCallDeadlineAtMs = 0L
            return 0L
        }
        // Repeated calls for the same id keep the first deadline; recomputing would push the
        // window forward on every poll.
        val existingDeadline = flashCallDeadlineAtMs
        if (normalizedVerificationId != null &&
            flashCallVerificationRequestId == normalizedVerificationId &&
            existingDeadline != null
        ) {
            return existingDeadline
        }
        val now = System.currentTimeMillis()
        val localDeadline = now + 20_000L
        val serverDeadline = parseServerTimestampMillis(expiresAt)
        // A server expiry that parses to zero or less is treated as absent. Example: now =
        // 1,000,000 with expiry at 1,012,000 gives 1,012,000 instead of 1,020,000.
        val effectiveDeadline = if (serverDeadline > 0L) {
            minOf(serverDeadline, localDeadline)
        } else {
            localDeadline
        }
        flashCallVerificationRequestId = normalizedVerificationId
        flashCallDeadlineAtMs = effectiveDeadline
        // The timed-out marker is cleared only when a different, non-blank id is registered; a
        // blank id leaves it in place.
        if (normalizedVerificationId != null &&
            timedOutFlashCallVerificationRequestId != normalizedVerificationId
        ) {
            timedOutFlashCallVerificationRequestId = null
        }
        return effectiveDeadline
    }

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
     * Does nothing unless the state still belongs to this request and is still waiting for the
     * flash call, so a late timeout cannot overwrite a newer request or a finished verification.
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
        // Both fields are set to the expired id with a zero deadline, so any later
        // registerFlashCallWindow for it returns 0 rather than a new window.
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
        // The request id is checked again inside update because the state may have moved to
        // another request after the first read.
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
                    isSubmitting = false,
                    statusLoading = false,
                    infoMessage = null,
                    errorMessage = "\u05dc\u05d0 \u05d4\u05e6\u05dc\u05d7\u05e0\u05d5 \u05dc\u05d4\u05e9\u05dc\u05d9\u05dd \u05d0\u05ea \u05d0\u05d9\u05de\u05d5\u05ea \u05de\u05e1\u05e4\u05e8 \u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05d1\u05ea\u05d5\u05da 20 \u05e9\u05e0\u05d9\u05d5\u05ea. \u05d9\u05d9\u05ea\u05db\u05df \u05e9\u05d4\u05de\u05e1\u05e4\u05e8 \u05d0\u05d9\u05e0\u05d5 \u05e0\u05db\u05d5\u05df, \u05e9\u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05d0\u05d9\u05e0\u05d5 \u05d6\u05de\u05d9\u05df \u05dc\u05d0\u05d9\u05de\u05d5\u05ea \u05d0\u05d5 \u05e9\u05e7\u05d9\u05d9\u05de\u05ea \u05ea\u05e7\u05dc\u05d4 \u05d1\u05e9\u05d9\u05d7\u05ea \u05d4\u05d0\u05d9\u05de\u05d5\u05ea. \u05d0\u05e0\u05d0 \u05d1\u05d3\u05d5\u05e7 \u05d0\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d5\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1"
                )
            } else {
                state
            }
        }
    }

    private fun startStatusPolling() {
        val requestId = _uiState.value.requestId.orEmpty().trim()
        if (requestId.isBlank()) return
        // Only one polling loop runs at a time; a new start cancels the previous job and resets
        // the failure count.
        pollingJob?.cancel()
        consecutivePollingFailures = 0

        pollingJob = viewModelScope.launch {
            _uiState.update { it.copy(statusLoading = true) }
            while (isActive) {
                val current = _uiState.value
                val flashCallWaiting = isFlashCallWaiting(current)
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
                    // The check above breaks out when the window is null or non-positive, so the
                    // assertion holds here; the floor of 1 ms keeps withTimeoutOrNull from getting
                    // a zero budget.
                    val remainingMs = remainingWindowMs!!.coerceAtLeast(1L)
                    // A null result means the status request outlived the remaining window;
                    // refreshStatusInternal must not itself return null for this to mean timeout
                    // only.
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
                if (!shouldContinue) break
                val updated = _uiState.value
                val isFlashCallWaiting = isFlashCallWaiting(updated)
                // During the flash-call window the delay is capped by the time left, so the
                // deadline is checked close to when it passes. Example: 400 ms left gives a 400 ms
                // delay.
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
                        1_000L.coerceAtMost(remainingMs)
                    }
                    updated.securityWaitRequired && !updated.securityWaitCompleted -> {
                        // The security wait is polled once its remaining time should have elapsed,
                        // clamped to 3-60 s. Example: 90 s left gives 60 s, 2 s left gives 3 s.
                        val remainingSeconds = updated.securityWaitRemainingSeconds.coerceAtLeast(1L)
                        (remainingSeconds * 1_000L)
                            .coerceAtMost(60_000L)
                            .coerceAtLeast(3_000L)
                    }
                    else -> 3_000L
                }
                delay(delayMillis)
            }
            // statusLoading is cleared only when the state still belongs to the request this loop
            // polled, so a newer request's loading flag is left alone.
            _uiState.update { state ->
                if (state.requestId.orEmpty().trim() == requestId) {
                    state.copy(statusLoading = false)
                } else {
                    state
                }
            }
        }
    }


    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    /**
     * The workflow checks run in order, so re-enrollment takes precedence over replacement, and
     * plain device addition is the fallback.
     */
    private suspend fun refreshStatusInternal(showBusy: Boolean): Boolean {
        return when {
            isReenrollmentWorkflow() -> refreshDeviceReenrollmentStatusInternal(showBusy)
            isReplacementWorkflow() -> refreshDeviceReplacementStatusInternal(showBusy)
            else -> refreshDeviceAdditionStatusInternal(showBusy)
        }
    }

}
