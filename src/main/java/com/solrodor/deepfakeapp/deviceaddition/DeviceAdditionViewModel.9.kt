package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.network.ApiClientProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceAdditionRequestReference
import com.solrodor.deepfakeapp.network.RetryDeviceAdditionFlashCallRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext: Context = application.applicationContext
    private val api: ApiService = ApiClientProvider.api
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    /**
     * Holds at most one status-polling coroutine; it is cancelled before a flash-call retry so two
     * pollers never run at once.
     */
    private var pollingJob: Job? = null

    fun acknowledgePhoneVerificationAndContinue() {
        // Read the workflow kind before the update below rewrites the stage, and pass it on so the
        // background work uses the same value the status message was chosen from.
        val isReplacementWorkflow = isReplacementWorkflow(_uiState.value)

        // The UI moves to FINALIZING and turns busy at once, before the network work starts. The
        // replacement step changes only in the replacement workflow and otherwise keeps its
        // current value.
        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.FINALIZING,
                replacementStep = if (isReplacementWorkflow) DeviceReplacementStep.FINALIZING else it.replacementStep,
                needsPhoneVerificationAcknowledgement = false,
                showPhoneVerifiedPrompt = false,
                isBusy = true,
                isPolling = false,
                statusMessage = if (isReplacementWorkflow) {
                    "אימות המספר הושלם. בודק את תקופת ההגנה ומשלים את החלפת הטלפון."
                } else {
                    "אימות המספר הושלם. משלים את הוספת הטלפון."
                },
                errorMessage = null,
                showPhoneVerificationDialog = false
            )
        }

        viewModelScope.launch {
            acknowledgePhoneVerificationAndContinueWork(isReplacementWorkflow = isReplacementWorkflow)
        }
    }

    fun retryExistingDeviceApproval() {
        val state = _uiState.value
        // Null ids become empty strings and are trimmed, so a missing or whitespace-only value
        // fails the check below and no request is sent.
        val requestId = state.requestId.orEmpty().trim()
        val requestToken = state.requestToken.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים לניסיון אימות נוסף")
            return
        }

        // Disable the retry option while the request runs, so a second tap cannot start a
        // duplicate approval attempt.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    canRetryExistingDeviceApproval = false,
                    isBusy = true,
                    isPolling = false,
                    statusMessage = "מתחיל ניסיון אימות נוסף מול טלפון פעיל בחשבונך",
                    errorMessage = null
                )
            }

            try {
                val response = api.retryDeviceAdditionExistingDeviceApproval(
                    DeviceAdditionRequestReference(
                        addition_request_id = requestId,
                        request_token = requestToken,
                        device_id = deviceId
                    )
                )

                if (!response.isSuccessful) {
                    // Any non-success HTTP response goes through the same catch path as network
                    // errors, which re-enables the retry option.
                    throw responseFlowException(response, "לא ניתן להתחיל ניסיון אימות נוסף")
                }

                _uiState.update {
                    it.copy(
                        canRetryExistingDeviceApproval = false,
                        isBusy = false,
                        isPolling = true,
                        statusMessage = "מתבצע אימות מול טלפון פעיל בחשבונך",
                        errorMessage = null
                    )
                }
                // Polling starts only after the server accepts the retry; the UI has already set
                // isPolling to true.
                startStatusPolling()
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        canRetryExistingDeviceApproval = true,
                        isBusy = false,
                        isPolling = false,
                        statusMessage = null,
                        errorMessage = e.message ?: "לא ניתן להתחיל ניסיון אימות נוסף"
                    )
                }
            }
        }
    }


    /**
     * One retry entry point; the workflow kind read from the current state picks the replacement
     * or the addition endpoint.
     */
    fun retryFlashCall() {
        if (isReplacementWorkflow()) {
            retryDeviceReplacementFlashCall()
        } else {
            retryDeviceAdditionFlashCall()
        }
    }

    private fun retryDeviceAdditionFlashCall() {
        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("בקשת הוספת המכשיר אינה זמינה לניסיון נוסף.")
            return
        }

        // Cancel polling and drop the stored flash-call window and pending phone-verification
        // state before the new request, so a poll or an incoming call from the previous attempt
        // cannot act on stale data while the retry is in flight.
        viewModelScope.launch {
            pollingJob?.cancel()
            clearFlashCallWindow()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                appContext,
                "device_addition_flash_call_retry_start"
            )

            _uiState.update {
                it.copy(
                    canRetryFlashCall = false,
                    isBusy = true,
                    errorMessage = null,
                    statusMessage = "מבקש שיחת אימות נוספת."
                )
            }

            try {
                val response = api.retryDeviceAdditionFlashCall(
                    RetryDeviceAdditionFlashCallRequest(
                        addition_request_id = requestId,
                        request_token = requestToken,
                        device_id = deviceId
                    )
                )
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשלוח שיחת אימות נוספת."))
                }

                // A successful HTTP status is not enough: an empty body or success == false also
                // counts as failure, and a non-blank server message is preferred as the error
                // text.
                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור שיחת האימות הנוספת.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשלוח שיחת אימות נוספת.")
                }

                // Missing fields become empty strings for the saved flash-call state, while the UI
                // state below keeps the raw nullable values from the body; only the phone number
                // falls back to the one already held in state.
                val phoneVerificationRequestId = body.phone_verification_request_id.orEmpty()
                val phoneNumber = body.phone_number ?: currentState.phoneNumber
                val gatewayPhoneNumber = body.gateway_phone_number.orEmpty()
                val nonce = body.nonce.orEmpty()
                // Persist the new verification details before switching the UI to
                // WAITING_FLASH_CALL, so the call-handling side has the current nonce and gateway
                // number once polling begins.
                saveFlashCallState(
                    requestId = requestId,
                    requestToken = requestToken,
                    phoneVerificationRequestId = phoneVerificationRequestId,
                    phoneNumber = phoneNumber,
                    gatewayPhoneNumber = gatewayPhoneNumber,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = body.verification_expires_at,
                )

                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        requestStatus = body.status ?: "PHONE_VERIFICATION_PENDING",
                        nextAction = "WAIT_FOR_FLASH_CALL",
                        phoneVerificationRequestId = body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        nonce = body.nonce,
                        verificationExpiresAt = body.verification_expires_at,
                        canRetryFlashCall = false,
                        isWaitingForFlashCall = true,
                        isBusy = false,
                        isPolling = true,
                        statusMessage = "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה.",
                        errorMessage = null,
                    )
                }

                startStatusPolling()
            } catch (e: Exception) {
                // On any failure the retry button comes back and polling stays off; polling was
                // already cancelled above, so nothing keeps watching the old attempt.
                _uiState.update {
                    it.copy(
                        canRetryFlashCall = true,
                        isBusy = false,
                        isPolling = false,
                        statusMessage = null,
                        errorMessage = e.message ?: "לא ניתן לשלוח שיחת אימות נוספת."
                    )
                }
            }
        }
    }

    companion object
}
