package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private var finalizationJob: Job? = null

    private val _uiState: MutableStateFlow<DeviceAdditionUiState>

    fun retryFinalization() {
        val state = _uiState.value
        val reenrollmentWorkflow = isReenrollmentWorkflow(state)
        val replacementWorkflow = isReplacementWorkflow(state)

        // Re-enrollment skips the permission gate; for the other workflows a true result means
        // permissions are still missing, so finalization stops here.
        if (!reenrollmentWorkflow && requireCriticalPermissionsBeforeFinalization(replacementWorkflow)) {
            return
        }

        // While the security delay is still running, only go back to waiting and resume polling.
        if (state.securityWaitRequired && !state.securityWaitCompleted && !reenrollmentWorkflow) {
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                    replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                    operationInProgress = false,
                    securityWaitActive = true,
                    statusMessage = "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                    errorMessage = null,
                )
            }
            startStatusPolling()
            return
        }

        // Both ids must be non-blank in every workflow, but the request token is only demanded
        // outside re-enrollment.
        val hasRequestIds = !state.requestId.isNullOrBlank() && !state.deviceId.isNullOrBlank()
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

        // Cancelling the previous job first keeps a second retry from running two finalizations
        // against the same request at once.
        finalizationJob?.cancel()
        finalizationJob = viewModelScope.launch {
            // State moves to FINALIZING with the progress flag on before any network work, so the
            // screen shows the retry even if the call suspends for long.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    operationInProgress = true,
                    securityWaitActive = false,
                    statusMessage = when {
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
                // A retry has no fresh status signature, so null is passed in both
                // non-re-enrollment branches.
                finalizeDeviceReplacement(statusSignaturePayload = null)
            } else {
                finalizeDeviceAddition(statusSignaturePayload = null)
            }
        }
    }

}
