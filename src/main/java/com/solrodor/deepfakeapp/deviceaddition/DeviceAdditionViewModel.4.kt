package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.DeviceReplacementDeviceDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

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

        // A blank or missing database_id falls back to device_id, so selectedSourceDeviceId is
        // never blank once a device has been found.
        val selectedDatabaseId = selectedDevice.database_id?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: selectedDevice.device_id.trim()

        // Selecting a device replaces the phone number with the device's primary number,
        // normalized for the server. A device with no number yields the normalized form of an
        // empty string.
        _uiState.update { state ->
            state.copy(
                selectedSourceDeviceId = selectedDatabaseId,
                selectedReplacementDevice = selectedDevice,
                phoneNumber = normalizePhoneForServer(selectedDevice.primary_phone_number ?: ""),
                errorMessage = null,
            )
        }
    }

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

        // Re-enrollment starts right away and skips the replacement steps below.
        if (isReenrollmentWorkflow()) {
            startDeviceReenrollment()
            return
        }

        _uiState.update { state ->
            val requiresManualReplacementDecision = state.oldDeviceAvailable != null
            state.copy(
                currentStep = if (requiresManualReplacementDecision) {
                    DeviceReplacementStep.REPLACEMENT_REASON
                } else {
                    DeviceReplacementStep.OLD_DEVICE_AVAILABILITY
                },
                replacementMessage = if (requiresManualReplacementDecision) {
                    "בחר את הסיבה להחלפת המכשיר."
                } else {
                    "האם המכשיר הישן עדיין נמצא ברשותך וניתן להשתמש בו?\u200f"
                },
                errorMessage = null,
            )
        }
    }

}
