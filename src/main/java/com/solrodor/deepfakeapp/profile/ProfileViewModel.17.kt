package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepository = ProfileRepository()

    private val _uiState = MutableStateFlow(ProfileUiState())

    private var phoneBindingStatusPollingJob: Job? = null

    // Signs the server's final challenge on this device and confirms the phone binding.
    fun confirmFinalPhoneBinding(requestId: String?) {
        // A blank or null argument falls back to the request id already held in the flow state; if
        // both are missing the result is an empty string, caught by the check below.
        val cleanRequestId = requestId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: _uiState.value.phoneBindingFlow.requestId?.trim().orEmpty()

        // Prefers the device id stored with the flow so the challenge and confirmation use the
        // same id the binding was started with; the current device id is only a fallback.
        val deviceId = _uiState.value.phoneBindingFlow.deviceId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentDeviceId()

        // Both ids are needed by the server calls, so the flow stops here with an error instead of
        // launching a request.
        if (cleanRequestId.isBlank() || deviceId.isBlank()) {
            updatePhoneBindingError("בקשת האישור הסופי אינה זמינה")
            return
        }

        viewModelScope.launch {
            // Sets the confirming flag and clears any earlier error before any network call, so
            // the UI shows progress while the coroutine runs.
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = state.phoneBindingFlow.copy(
                        isConfirmingFinalDevice = true,
                        successMessage = "מבצע אישור סופי מהמכשיר",
                        errorMessage = null
                    )
                )
            }

            try {
                // A cached payload is signed as is; a new challenge is requested only when none is
                // stored.
                var signaturePayload = _uiState.value.phoneBindingFlow.finalSignaturePayload
                    ?.trim()
                    .orEmpty()

                // Request a fresh challenge only when no payload is cached.
                if (signaturePayload.isBlank()) {
                    val challengeResponse = profileRepository.createPhoneBindingFinalChallenge(
                        requestId = cleanRequestId,
                        deviceId = deviceId
                    )

                    if (!challengeResponse.isSuccessful) {
                        // Every failure path throws so the single catch below reports it through
                        // the same error state; a blank server message falls back to a fixed text.
                        throw Exception(responseErrorMessage(challengeResponse, "לא ניתן לפתוח את שלב האישור. נסה שוב"))
                    }

                    val challengeBody = challengeResponse.body()
                        ?: throw Exception("לא ניתן לפתוח את שלב האישור. נסה שוב")

                    if (!challengeBody.success) {
                        throw Exception(challengeBody.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן לפתוח את שלב האישור. נסה שוב")
                    }

                    signaturePayload = challengeBody.signature_payload.orEmpty().trim()
                }

                // Covers a successful challenge response that carried no payload, so nothing blank
                // is ever signed.
                if (signaturePayload.isBlank()) {
                    throw Exception("לא ניתן להשלים את האישור. נסה שוב")
                }

                // The key pair must exist before signing; this call creates it only when absent.
                CryptoManager.generateKeyPairIfNeeded()
                val signatureBase64 = CryptoManager.signData(signaturePayload)

                val confirmResponse = profileRepository.confirmPhoneBindingFinalDevice(
                    requestId = cleanRequestId,
                    deviceId = deviceId,
                    signatureBase64 = signatureBase64
                )

                if (!confirmResponse.isSuccessful) {
                    throw Exception(responseErrorMessage(confirmResponse, "האישור הסופי של המספר נכשל"))
                }

                val confirmBody = confirmResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה לאחר האישור הסופי")

                if (!confirmBody.success) {
                    throw Exception(confirmBody.message?.takeIf { it.isNotBlank() }
                        ?: "האישור הסופי של המספר נכשל")
                }

                // Pending flash-call state and status polling are cleared only after the server
                // confirms success, so a failed confirmation leaves them in place for a retry.
                clearPendingPhoneBindingFlashCallState(cleanRequestId, "completed")
                phoneBindingStatusPollingJob?.cancel()
                phoneBindingStatusPollingJob = null

                _uiState.update { state ->
                    val phoneNumber = confirmBody.phone_number?.takeIf { it.isNotBlank() }
                        ?: state.phoneBindingFlow.phoneNumber
                    // The wording depends on whether the flow moved the number from another phone
                    // or added it.
                    val message = if (state.phoneBindingFlow.isTransfer) {
                        "המספר ${displayPhoneForUser(phoneNumber)} הועבר לטלפון הזה"
                    } else {
                        "המספר ${displayPhoneForUser(phoneNumber)} נוסף לטלפון הזה"
                    }
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            status = confirmBody.status ?: "COMPLETED",
                            nextStep = confirmBody.next_step,
                            showFlashCallInstructions = false,
                            showVerificationView = false,
                            showFinalDeviceView = false,
                            showNextStepView = false,
                            isConfirmingFinalDevice = false,
                            isTransferPending = false,
                            successMessage = message,
                            errorMessage = null
                        ),
                        info = message
                    )
                }

                // Reloads the phone list without a loader so the newly bound number appears.
                loadMyPhonesInternal(showLoader = false)
            } catch (e: Exception) {
                updatePhoneBindingError(e.message ?: "האישור הסופי של המספר נכשל")
            }
        }
    }
}
