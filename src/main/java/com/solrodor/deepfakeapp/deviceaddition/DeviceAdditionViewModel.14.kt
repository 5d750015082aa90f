package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private var pollingJob: Job? = null

    private var finalizationJob: Job? = null

    fun abandonLocalState() {
        val state = _uiState.value
        // Leaving is refused while the device-level re-enrollment lock is set, or while a
        // re-enrollment request already has a request id, so an in-flight re-enrollment cannot be
        // dropped locally.
        if (
            RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) ||
            (isReenrollmentWorkflow(state) && !state.requestId.isNullOrBlank())
        ) {
            updateError("לא ניתן לצאת מתהליך ההפעלה מחדש עד להשלמתו.")
            return
        }

        // Jobs are cancelled before the persisted request is cleared, so a running poll or
        // finalization cannot act on state that is being wiped.
        pollingJob?.cancel()
        finalizationJob?.cancel()
        clearPersistedRequest()
        IncomingCallReceiver.clearPendingPhoneVerificationState(
            appContext,
            "device_addition_local_state_cleared"
        )
        _uiState.value = DeviceAdditionUiState()
    }

    fun discardServerRejectedReenrollmentState() {
        // Unlike abandonLocalState, no error is shown here; the call returns silently while the
        // lock is held.
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext)) return

        val state = _uiState.value
        val persistedType = readPersistedRequest()?.workflowType
        // Either the in-memory state or the persisted request marking REENROLLMENT is enough, so
        // this still works after the in-memory state was lost.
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
}
