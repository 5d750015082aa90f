package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.RetryDeviceReplacementFlashCallRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val appContext = getApplication<Application>().applicationContext
    private lateinit var _uiState: MutableStateFlow<DeviceAdditionUiState>
    private lateinit var api: ApiService
    private var pollingJob: kotlinx.coroutines.Job? = null

    /**
     * Re-requests the flash call for a pending device replacement. Failures are never thrown to
     * the caller; they end up in uiState.error and re-enable resend.
     */
    private fun retryDeviceReplacementFlashCall() {
        val currentState = _uiState.value

        val replacementRequestId =
            currentState.requestId.orEmpty().trim()

        val replacementToken =
            currentState.requestToken.orEmpty().trim()

        val deviceId =
            currentState.deviceId.orEmpty().trim()

        // Checked after trimming, so whitespace-only ids count as missing and no coroutine or
        // network call is started.
        if (
            replacementRequestId.isBlank() ||
            replacementToken.isBlank() ||
            deviceId.isBlank()
        ) {
            updateError("בקשת החלפת המכשיר אינה זמינה לניסיון נוסף.")
            return
        }

        viewModelScope.launch {
            // Cancelled before anything else so an older polling loop cannot overwrite the state
            // this retry is about to set.
            pollingJob?.cancel()

            clearFlashCallWindow()

            // Pending verification data from the previous call is dropped first, so a call
            // arriving now is not matched against the old request.
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                context = appContext,
                source = "device_replacement_flash_call_retry_start"
            )

            _uiState.update {
                it.copy(
                    isResendEnabled = false,
                    isLoading = true,
                    warningText = "מבקש שיחת אימות נוספת למספר הראשי של המכשיר הישן.",
                    error = null
                )
            }

            try {
                val request = RetryDeviceReplacementFlashCallRequest(
                    replacement_request_id = replacementRequestId,
                    replacement_token = replacementToken,
                    device_id = deviceId
                )

                val response = api.retryDeviceReplacementFlashCall(request)

                // A non-2xx response, an empty body and success=false all go through the same
                // catch path, which restores resend and clears the warning.
                if (!response.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = response,
                            fallback = "לא ניתן לשלוח שיחת אימות נוספת."
                        )
                    )
                }

                val body = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור שיחת האימות הנוספת.")

                if (!body.success) {
                    throw Exception(
                        body.message?.ifBlank {
                            "לא ניתן לשלוח שיחת אימות נוספת."
                        } ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }

                // An absent id is stored as an empty string here, while uiState keeps the raw
                // nullable value.
                val nextPhoneVerificationRequestId =
                    body.phone_verification_request_id.orEmpty()

                // Persisted before uiState changes and polling starts, so the incoming call can be
                // matched even if the screen is recreated. When the body omits phone_number, the
                // number captured before the request is kept.
                saveReplacementFlashCallState(
                    replacementRequestId = replacementRequestId,
                    replacementToken = replacementToken,
                    phoneVerificationRequestId = nextPhoneVerificationRequestId,
                    phoneNumber = body.phone_number ?: currentState.phoneNumber,
                    gatewayPhoneNumber = body.gateway_phone_number.orEmpty(),
                    deviceId = deviceId,
                    nonce = body.nonce.orEmpty(),
                    expiresAt = body.verification_expires_at
                )

                _uiState.update { state ->
                    state.copy(
                        currentStage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        currentStep = DeviceReplacementStep.WAITING_FLASH_CALL,

                        status = body.status ?: "PHONE_VERIFICATION_PENDING",
                        nextAction = "WAIT_FOR_PHONE_VERIFICATION",

                        phoneVerificationRequestId =
                            body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        phoneVerificationNonce = body.nonce,
                        phoneVerificationExpiresAt = body.verification_expires_at,

                        isResendEnabled = false,
                        isPhoneVerificationRequired = true,

                        isLoading = false,
                        isRetryTimerRunning = true,

                        warningText =
                            "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה.",

                        error = null
                    )
                }

                // Polling starts only after a successful retry; the catch path leaves it
                // cancelled.
                startStatusPolling()
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isResendEnabled = true,
                        isLoading = false,
                        isRetryTimerRunning = false,
                        warningText = null,
                        error =
                            error.message
                                ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }
            }
        }
    }

    /**
     * Email confirmation is allowed only in the re-enrollment workflow; in any other flow this
     * only sets an error.
     */
    fun resendEmail() {
        if (!isReenrollmentWorkflow()) {
            updateError(
                "אישור במייל אינו חלק מתהליך הוספה או החלפה של טלפון. יש להמשיך באפליקציה באמצעות אימות המספר והחתימה במכשיר."
            )
            return
        }

        requestDeviceReenrollmentEmailAuthorization()
    }

}
