package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.network.StartPhoneBindingActionResponse
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.Locale

class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository = ProfileRepository(
        context = application.applicationContext,
        feedbackApiService = ApiClient.feedbackApiService
    )
) : AndroidViewModel(application) {

    private var phoneBindingStatusPollingJob: Job? = null
    private val _uiState = MutableStateFlow(ProfileUiState())

    // Starts (or restarts) the action of a pending phone binding request on this device.
    fun startPhoneBindingAction(requestId: String, restartFromBeginning: Boolean) {
        val cleanRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val pendingRequest = _uiState.value.pendingPhoneBindings.firstOrNull { it.requestId == cleanRequestId }

        // The id is trimmed before lookup, so surrounding whitespace still matches a pending
        // request; an unknown or blank id stops here with an error.
        if (cleanRequestId.isBlank() || pendingRequest == null) {
            updatePhoneBindingError("\u05d4\u05d1\u05e7\u05e9\u05d4 \u05dc\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05d5 \u05d4\u05e2\u05d1\u05e8\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05dc\u05d0 \u05e0\u05de\u05e6\u05d0\u05d4")
            return
        }

        // The action must run on the device the request targets; starting it from another device
        // is refused before any network call.
        if (!pendingRequest.isTargetDevice(currentDeviceId)) {
            updatePhoneBindingError("\u05d0\u05ea \u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05d9\u05e9 \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05de\u05d4\u05d8\u05dc\u05e4\u05d5\u05df \u05e9\u05d0\u05dc\u05d9\u05d5 \u05de\u05d9\u05d5\u05e2\u05d3 \u05d4\u05de\u05e1\u05e4\u05e8")
            return
        }

        // Only a call-detected add request (not a transfer) may be restarted.
        if (restartFromBeginning) {
            // Source and status are compared in upper case with a fixed locale, so server casing
            // does not matter and the result does not depend on the device language.
            val requestSource = pendingRequest.requestSource.orEmpty().uppercase(Locale.US)
            if (requestSource != "CALL_DETECTED" || pendingRequest.isTransfer) {
                updatePhoneBindingError("\u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05de\u05d7\u05d3\u05e9 \u05e8\u05e7 \u05d1\u05e7\u05e9\u05d4 \u05dc\u05d4\u05d5\u05e1\u05e4\u05ea \u05de\u05e1\u05e4\u05e8 \u05e9\u05d6\u05d5\u05d4\u05d4 \u05d1\u05d8\u05dc\u05e4\u05d5\u05df \u05d4\u05d6\u05d4")
                return
            }
        }

        // A normal start only proceeds while the request is in ACTION_REQUIRED; in any other
        // status the existing request is resumed instead of started again. A restart skips this
        // check.
        if (!restartFromBeginning && pendingRequest.status.uppercase(Locale.US) != "ACTION_REQUIRED") {
            resumePhoneBindingRequest(cleanRequestId)
            return
        }

        viewModelScope.launch {
            val fallbackMessage = "\u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05e4\u05e2\u05d5\u05dc\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d4\u05e7\u05e9\u05d5\u05e8"

            // Any earlier status poll is stopped before the new action starts, so an old poll
            // cannot overwrite the state this launch is about to set.
            phoneBindingStatusPollingJob?.cancel()
            phoneBindingStatusPollingJob = null

            // The flow state is seeded from the pending request and marked loading before the
            // network call, with any earlier error cleared.
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = fromPendingRequest(state.phoneBindingFlow, pendingRequest).copy(
                        isLoading = true,
                        isActionRequired = false,
                        message = when {
                            restartFromBeginning -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05de\u05d7\u05d3\u05e9 \u05d0\u05ea \u05d0\u05d9\u05de\u05d5\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                            pendingRequest.isTransfer -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05d4\u05e2\u05d1\u05e8\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                            else -> "\u05de\u05ea\u05d7\u05d9\u05dc \u05d0\u05ea \u05d4\u05d5\u05e1\u05e4\u05ea \u05d4\u05de\u05e1\u05e4\u05e8"
                        },
                        errorMessage = null
                    )
                )
            }

            try {
                val response = profileRepository.startPhoneBindingAction(
                    cleanRequestId,
                    currentDeviceId,
                    restartFromBeginning
                )
                // A non-success HTTP code, a null body and success=false all become exceptions, so
                // the single catch below reports every failure through the same error path.
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, fallbackMessage))
                }

                val body: StartPhoneBindingActionResponse = response.body()
                    ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4 \u05d1\u05ea\u05d7\u05d9\u05dc\u05ea \u05e4\u05e2\u05d5\u05dc\u05ea \u05d4\u05de\u05e1\u05e4\u05e8 \u05d4\u05e7\u05e9\u05d5\u05e8")

                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
                }

                // The number is already bound: show the final status and refresh the phone list.
                if (body.already_bound) {
                    _uiState.update { state ->
                        state.copy(
                            phoneBindingFlow = state.phoneBindingFlow.copy(
                                requestId = cleanRequestId,
                                status = body.status ?: "CANCELLED",
                                isActionInProgress = false,
                                isLoading = false,
                                isActionRequired = false,
                                message = body.message?.takeIf { it.isNotBlank() }
                                    ?: "\u05d4\u05de\u05e1\u05e4\u05e8 \u05db\u05d1\u05e8 \u05de\u05e9\u05d5\u05d9\u05da \u05dc\u05d8\u05dc\u05e4\u05d5\u05df \u05d6\u05d4",
                                errorMessage = null
                            )
                        )
                    }
                    loadMyPhonesInternal(false)
                    return@launch
                }

                // The server may issue a different request id than the one passed in; every later
                // step uses this new id, not cleanRequestId.
                val newRequestId = body.request_id.orEmpty().trim()
                val signaturePayload = body.signature_payload.orEmpty().trim()
                // A blank or missing device id from the server falls back to this device's id, so
                // confirmation always has a device to target.
                val deviceId = body.device_id?.trim()?.takeIf { it.isNotBlank() } ?: currentDeviceId
                // The phone number from the response wins over the one in the pending request, and
                // either is normalized to the server format before use.
                val phoneNumber = normalizePhoneForServer(body.phone_number ?: pendingRequest.phoneNumber)

                // Both the new id and the signing payload are required to confirm the device; if
                // either is blank the flow fails here rather than sending an empty signature
                // request.
                if (newRequestId.isBlank() || signaturePayload.isBlank()) {
                    throw Exception("\u05ea\u05e9\u05d5\u05d1\u05ea \u05d4\u05e9\u05e8\u05ea \u05d7\u05e1\u05e8\u05d4 \u05d0\u05ea\u05d2\u05e8 \u05d7\u05ea\u05d9\u05de\u05d4 \u05dc\u05d4\u05ea\u05d7\u05dc\u05ea \u05d4\u05e4\u05e2\u05d5\u05dc\u05d4")
                }

                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            requestId = newRequestId,
                            actionType = body.action_type?.takeIf { it.isNotBlank() } ?: pendingRequest.actionType,
                            requestSource = body.request_source?.takeIf { it.isNotBlank() } ?: pendingRequest.requestSource,
                            targetDeviceId = deviceId,
                            phoneNumber = phoneNumber,
                            status = body.status ?: "DEVICE_CHALLENGE_ISSUED",
                            nextStep = body.next_step,
                            targetDeviceDescription = body.target_device_description ?: pendingRequest.targetDeviceDescription,
                            sourceBindingId = body.source_binding_id ?: pendingRequest.sourceBindingId,
                            sourceDeviceId = body.source_device_id ?: pendingRequest.sourceDeviceId,
                            sourceDeviceDescription = body.source_device_description ?: pendingRequest.sourceDeviceDescription,
                            isLoading = true,
                            isActionRequired = false,
                            message = body.message?.takeIf { it.isNotBlank() }
                                ?: "\u05de\u05d0\u05e9\u05e8 \u05d0\u05ea \u05d4\u05de\u05db\u05e9\u05d9\u05e8 \u05d4\u05e4\u05e2\u05d9\u05dc",
                            errorMessage = null
                        )
                    )
                }

                confirmInitialPhoneBindingDevice(newRequestId, deviceId, phoneNumber, signaturePayload)
            } catch (e: Exception) {
                // An exception without a message falls back to the generic start-failure text.
                updatePhoneBindingError(e.message ?: fallbackMessage)
            }
        }
    }

}
