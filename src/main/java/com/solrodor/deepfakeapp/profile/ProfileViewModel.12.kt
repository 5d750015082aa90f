package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext

    private val profileRepository = ProfileRepository(appContext)

    private val _uiState = MutableStateFlow(ProfileUiState())
    private var phoneBindingStatusPollingJob: Job? = null

    fun startPhoneBindingAdd(phoneNumber: String) {
        val normalized = normalizePhoneForServer(phoneNumber)
        // Validation runs on the normalized form, so formatting differences in the input do not
        // cause a rejection by themselves.
        if (!isValidIsraeliMobileNumber(normalized)) {
            updatePhoneBindingError("יש להזין מספר טלפון נייד ישראלי תקין")
            return
        }

        val deviceId = currentDeviceId()
        // Without a device id the flow stops before any state change or network call.
        if (deviceId.isBlank()) {
            updatePhoneBindingError("לא ניתן לזהות את המכשיר הנוכחי")
            return
        }

        viewModelScope.launch {
            // Any earlier status polling is cancelled before the state is reset, so a job from a
            // previous attempt cannot keep running alongside this new flow.
            phoneBindingStatusPollingJob?.cancel()
            _uiState.update {
                it.copy(
                    phoneBindingFlow = PhoneBindingFlowUiState(
                        deviceId = deviceId,
                        targetPhone = normalized,
                        isQrLoading = true,
                        message = "מתחיל את אימות המספר",
                    ),
                )
            }

            try {
                // The SIM hash is optional; the request is sent without it when it cannot be read.
                val simHash = try {
                    DeviceIdentityProvider
                        .getDeviceIdentity(appContext, normalized)
                        .simHash
                } catch (error: Exception) {
                    Log.w("ProfileViewModel", "SIM hash is unavailable for phone binding start: ${error.message}")
                    null
                }

                val response = profileRepository.startPhoneBindingAdd(
                    phoneNumber = normalized,
                    deviceId = deviceId,
                    simHash = simHash,
                )

                // HTTP failure, an empty body and a body with success false each throw, so all
                // three end up in the single catch below.
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את תהליך הוספת המספר"))
                }

                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בתחילת התהליך")
                if (!body.success) {
                    val message = body.message?.takeIf { it.isNotBlank() }
                        ?: "לא ניתן להתחיל את תהליך הוספת המספר"
                    throw Exception(message)
                }

                val requestId = body.request_id.orEmpty().trim()
                val signaturePayload = body.signature_payload.orEmpty().trim()
                // Both values are required to continue; a value that is null or only whitespace
                // counts as missing.
                if (requestId.isBlank() || signaturePayload.isBlank()) {
                    throw Exception("לא ניתן להתחיל את אימות המספר. נסה שוב")
                }

                // The number echoed by the server is preferred for confirmation; the locally
                // normalized number is used only when the server returns null or blank.
                val serverPhoneNumber = body.phone_number?.takeIf { it.isNotBlank() } ?: normalized
                confirmInitialPhoneBindingDevice(
                    requestId = requestId,
                    deviceId = deviceId,
                    phoneNumber = serverPhoneNumber,
                    signaturePayload = signaturePayload,
                )
            } catch (e: Exception) {
                // The thrown message becomes the flow's error; the generic text covers exceptions
                // without a message.
                updatePhoneBindingError(e.message ?: "לא ניתן להתחיל את תהליך הוספת המספר")
            }
        }
    }

}
