package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceReplacementActionRequest
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val api: ApiService = NetworkModule.api
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    // Loads the account's active devices for the chosen replacement or reenrollment action
    // and moves the flow to the matching next step.
    private fun loadReplacementDevices(
        presetOldDeviceAvailable: Boolean? = null,
        selectedAction: String
    ) {
        val entryContext = _uiState.value.entryContext
        // A blank or whitespace-only preferred id is treated as absent, so no device matching is
        // attempted.
        val sourceDeviceId = entryContext?.preferredSourceDeviceId?.trim()?.takeIf { it.isNotBlank() }
        // Normalised with Locale.US so case conversion does not depend on the device locale. The
        // comparisons below then accept any casing and surrounding whitespace.
        val normalizedAction = selectedAction.trim().uppercase(Locale.US)
        val isReenrollmentFlow = normalizedAction == "REENROLL_EXISTING_DEVICE"
        if (normalizedAction != "REPLACE_EXISTING_DEVICE" && normalizedAction != "REENROLL_EXISTING_DEVICE") {
            updateError("מסלול הפעולה שנבחר אינו תקין.")
            return
        }
        // A missing or blank token stops the flow before any network call; the user is sent back
        // to sign in.
        val token = entryContext?.deviceActionToken?.takeIf { it.isNotBlank() }
        if (token == null) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        viewModelScope.launch {
            // Cancels earlier polling and finalization before the new request, so late results
            // from a previous attempt cannot overwrite this flow's state.
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.ACTION_SELECTION,
                    deviceActionMode = normalizedAction,
                    deviceReplacementFlowMode = if (isReenrollmentFlow) "REENROLLMENT" else "REPLACEMENT",
                    replacementStep = DeviceReplacementStep.LOADING_ACTIVE_DEVICES,
                    isSubmitting = true,
                    message = if (isReenrollmentFlow) {
                        "בודק איזה טלפון קיים זוהה להתקנה מחדש."
                    } else {
                        "טוען את המכשירים הפעילים בחשבון."
                    },
                    error = null,
                    warning = null
                )
            }

            try {
                val response = api.getActiveDevicesForReplacement(
                    DeviceReplacementActionRequest(
                        device_action_token = token,
                        action = normalizedAction
                    )
                )
                // An HTTP failure, an empty body, success=false and an empty device list all
                // become exceptions. One catch block then resets the UI back to action selection.
                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response,
                            fallback = if (isReenrollmentFlow) {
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
                // A non-blank server message is preferred over the local fallback text.
                if (!body.success) {
                    throw Exception(
                        body.message?.takeIf { it.isNotBlank() } ?: if (isReenrollmentFlow) {
                            "לא ניתן לזהות בבטחה את הטלפון להתקנה מחדש."
                        } else {
                            "לא ניתן לקבל את רשימת המכשירים הפעילים."
                        }
                    )
                }
                // An empty list is treated as an error, because neither flow can continue without
                // a source device.
                if (body.devices.isEmpty()) {
                    throw Exception(
                        if (isReenrollmentFlow) {
                            "לא נמצא טלפון פעיל שניתן לזהות בבטחה להתקנה מחדש."
                        } else {
                            "לא נמצא בחשבון מכשיר פעיל שניתן להחליף."
                        }
                    )
                }
                // Matches the preferred id against either database_id or device_id, both trimmed,
                // so a caller may pass either identifier. Stays null when no preferred id was
                // given or none of the returned devices match it.
                val matchingSourceDevice = sourceDeviceId
                    ?.let { expectedId ->
                        body.devices.firstOrNull { device ->
                            device.database_id?.trim() == expectedId || device.device_id.trim() == expectedId
                        }
                    }
                // Reduces to whether a matching source device was found, because the bracketed
                // alternatives cover both flow modes; the list is skipped whenever the preferred
                // source device is in the response.
                val shouldSkipDeviceList = matchingSourceDevice != null &&
                    (
                        isReenrollmentFlow ||
                        entryContext?.restoreReenrollment == true ||
                        !isReenrollmentFlow
                    )
                // The non-null assertion holds because shouldSkipDeviceList is only true when
                // matchingSourceDevice is non-null.
                val availableDevices = if (shouldSkipDeviceList) listOf(matchingSourceDevice!!) else body.devices
                // Reenrollment starts on its own only when the source device was identified;
                // otherwise the user sees the list together with the server message.
                val canAutoStartDirectReenrollment =
                    isReenrollmentFlow && shouldSkipDeviceList
                _uiState.update {
                    it.copy(
                        stage = if (canAutoStartDirectReenrollment) DeviceAdditionStage.STARTING else DeviceAdditionStage.DETAILS,
                        deviceActionMode = normalizedAction,
                        deviceReplacementFlowMode = if (isReenrollmentFlow) "REENROLLMENT" else "REPLACEMENT",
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
                        activeDevices = availableDevices,
                        selectedOldDeviceId = matchingSourceDevice?.database_id ?: matchingSourceDevice?.device_id,
                        selectedOldDevice = matchingSourceDevice,
                        hasOldDeviceAvailable = if (isReenrollmentFlow) {
                            null
                        } else {
                            // A caller-supplied value wins. A restore reenrollment entered through
                            // replacement defaults to false; otherwise the question stays
                            // unanswered. Reenrollment never asks it.
                            presetOldDeviceAvailable ?: if (entryContext?.restoreReenrollment == true) false else null
                        },
                        selectedReplacementReason = null,
                        replacementOtherDetails = "",
                        isSubmitting = canAutoStartDirectReenrollment,
                        message = when {
                            canAutoStartDirectReenrollment ->
                                "זוהה הטלפון הקיים \"${matchingSourceDevice?.description.orEmpty()}\". פותח הפעלה מחדש מאובטחת."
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
                        error = null
                    )
                }
                // Runs after the state update so reenrollment starts with the identified device
                // already stored as selectedOldDevice.
                if (canAutoStartDirectReenrollment) {
                    startDeviceReenrollment()
                }
            } catch (e: Exception) {
                Log.e(
                    "DEVICE_ADDITION",
                    if (isReenrollmentFlow) "Loading active devices for reenrollment failed" else "Loading active devices for replacement failed",
                    e
                )
                // On failure the flow returns to action selection with replacementStep NONE and
                // submission cleared, so the user can choose again. The exception message is shown
                // when present.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.ACTION_SELECTION,
                        replacementStep = DeviceReplacementStep.NONE,
                        isSubmitting = false,
                        message = null,
                        error = e.message ?: if (isReenrollmentFlow) {
                            "לא ניתן לזהות בבטחה את הטלפון להתקנה מחדש."
                        } else {
                            "לא ניתן לקבל את רשימת המכשירים הפעילים."
                        }
                    )
                }
            }
        }
    }

}
