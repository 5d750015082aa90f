/*
 * Suspends until 20 seconds after phone verification started, then marks the attempt as timed out
 * and failed, sets a fixed message, and cancels the active request. It runs only while the status
 * is blank or one of two waiting states, the dialog is open and no result exists. After the wait
 * it checks these again, along with the start time.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState
import java.util.Locale
import kotlinx.coroutines.delay

internal suspend fun phoneVerificationTimeoutCheck(
    phoneBindingFlow: PhoneBindingFlowUiState,
    onCancelPhoneBinding: () -> Unit,
    phoneVerificationStartedAtMs: MutableState<Long?>,
    phoneVerificationDialogVisible: MutableState<Boolean>,
    phoneVerificationResult: MutableState<Boolean?>,
    phoneVerificationTimedOut: MutableState<Boolean>,
    phoneVerificationResultMessage: MutableState<String?>,
    verificationBaselineRequestId: MutableState<String?>,
    cancelledTimedOutRequestId: MutableState<String?>
) {
    // No start time means no verification is running, so nothing is scheduled.
    val startedAt = phoneVerificationStartedAtMs.value ?: return
    val status = phoneBindingFlow.status
        ?.trim()
        ?.uppercase(Locale.US)
        .orEmpty()
    if (
        status.isNotBlank() &&
        status != "DEVICE_CHALLENGE_ISSUED" &&
        status != "FLASH_CALL_PENDING"
    ) {
        return
    }
    if (!phoneVerificationDialogVisible.value) return
    if (phoneVerificationResult.value != null) return

    // Verification times out 20 seconds after it was started.
    val elapsedMs = System.currentTimeMillis() - startedAt
    // Started 15000 ms ago leaves 5000 ms to wait. Started 25000 ms ago gives a negative value, so
    // there is no delay and the timeout applies at once.
    val remainingMs = 20000L - elapsedMs
    if (remainingMs > 0) {
        delay(remainingMs)
    }

    // A different start time means a newer attempt began during the delay, so the stale check must
    // not touch it.
    if (
        !phoneVerificationDialogVisible.value ||
        phoneVerificationResult.value != null ||
        phoneVerificationStartedAtMs.value != startedAt
    ) {
        return
    }

    // With this flag set, phoneCancelAfterTimeout can cancel a request id that arrives later.
    phoneVerificationTimedOut.value = true
    phoneVerificationResult.value = false
    phoneVerificationResultMessage.value =
        "\u05dc\u05d0 \u05d4\u05e6\u05dc\u05d7\u05e0\u05d5 \u05dc\u05d0\u05de\u05ea \u05d0\u05ea \u05de\u05e1\u05e4\u05e8 \u05d4\u05d8\u05dc\u05e4\u05d5\u05df. \u05d9\u05d9\u05ea\u05db\u05df \u05e9\u05d4\u05de\u05e1\u05e4\u05e8 \u05e9\u05d4\u05d5\u05d6\u05df \u05d0\u05d9\u05e0\u05d5 \u05e0\u05db\u05d5\u05df, \u05e9\u05d8\u05dc\u05e4\u05d5\u05df \u05d4\u05d9\u05e2\u05d3 \u05d0\u05d9\u05e0\u05d5 \u05d6\u05de\u05d9\u05df \u05dc\u05d0\u05d9\u05de\u05d5\u05ea \u05d0\u05d5 \u05e9\u05e7\u05d9\u05d9\u05de\u05ea \u05ea\u05e7\u05dc\u05d4 \u05d1\u05e9\u05dc\u05d9\u05d7\u05ea \u05e9\u05d9\u05d7\u05ea \u05d4\u05d0\u05d9\u05de\u05d5\u05ea.\n\u05d0\u05e0\u05d0 \u05d1\u05d3\u05d5\u05e7 \u05d0\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d5\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1"

    val currentRequestId = phoneBindingFlow.requestId?.trim().orEmpty()
    // Same cancel-once rule as phoneCancelAfterTimeout: skip blank ids, the baseline id and an id
    // already cancelled.
    if (
        currentRequestId.isNotBlank() &&
        currentRequestId != verificationBaselineRequestId.value &&
        currentRequestId != cancelledTimedOutRequestId.value
    ) {
        cancelledTimedOutRequestId.value = currentRequestId
        onCancelPhoneBinding()
    }
}
