package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceReplacementRequestReference
import com.solrodor.deepfakeapp.network.RetrofitClient
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(
    application: Application,
    private val api: ApiService = RetrofitClient.instance
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private suspend fun startDeviceReplacementPhoneVerificationInternal() {
        val current = _uiState.value
        // Null and whitespace-only values both trim to blank and are rejected below before any
        // network call is made.
        val replacementRequestId = current.requestId.orEmpty().trim()
        val replacementToken = current.requestToken.orEmpty().trim()
        val replacementDeviceId = current.deviceId.orEmpty().trim()

        if (replacementRequestId.isBlank() || replacementToken.isBlank() || replacementDeviceId.isBlank()) {
            updateError("חסרים פרטים להתחלת אימות מספר הטלפון.")
            return
        }

        // Old status, approval and rejection fields are cleared so a previous attempt's result is
        // not shown during this start.
        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.STARTING,
                step = DeviceReplacementStep.STARTING,
                instructions = "השאר את המסך בטלפון החדש פתוח עד לזיהוי שיחת האימות.",
                isCheckingStatus = false,
                statusError = null,
                approvedAt = null,
                rejectedReason = null,
                isLoading = true,
                canRefreshStatus = false,
                message = "האישור מהטלפון הישן התקבל. מתחיל אימות אוטומטי של אותו מספר בטלפון החדש.",
                errorMessage = null
            )
        }

        val response = api.startDeviceReplacementPhoneVerification(
            DeviceReplacementRequestReference(
                request_id = replacementRequestId,
                request_token = replacementToken,
                device_id = replacementDeviceId
            )
        )
        // Failures are thrown rather than written to state, so the caller must catch them and
        // clear isLoading, which was set to true above.
        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את אימות מספר הטלפון."))
        }
        val body = response.body()
        if (body == null) {
            throw Exception("השרת החזיר תשובה ריקה בתחילת אימות המספר.")
        }
        if (!body.success) {
            // A blank server message is treated as absent so the fixed Hebrew fallback is shown
            // instead of an empty string.
            throw Exception(body.message?.ifBlank { null } ?: "לא ניתן להתחיל את אימות מספר הטלפון.")
        }

        val verificationRequestId = body.phone_verification_request_id
        val nonce = body.nonce
        // A missing request id, gateway number or nonce means no flash call can be awaited; the
        // stage stays STARTING and only a successful status refresh starts polling, otherwise the
        // flow stops here with whatever state the refresh left.
        if (verificationRequestId.isNullOrBlank() || body.gateway_phone_number.isNullOrBlank() || nonce.isNullOrBlank()) {
            // Flash call details are not available yet; fall back to a status refresh.
            if (refreshDeviceReplacementStatusInternal(showBusy = false)) {
                startStatusPolling()
            }
            return
        }

        // Saved before the UI moves to WAITING_FLASH_CALL, so the ids, token and nonce needed to
        // match the incoming call are stored for that wait; the phone number falls back to the one
        // already in the UI state when the server omits it.
        saveReplacementFlashCallState(
            replacementRequestId = replacementRequestId,
            replacementToken = replacementToken,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = body.phone_number ?: current.phoneNumber,
            gatewayPhoneNumber = body.gateway_phone_number.orEmpty(),
            deviceId = replacementDeviceId,
            nonce = nonce,
            expiresAt = body.verification_expires_at
        )

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                step = DeviceReplacementStep.WAITING_FLASH_CALL,
                status = body.status ?: "PHONE_VERIFICATION_PENDING",
                nextStep = body.next_step ?: "WAIT_FOR_PHONE_VERIFICATION",
                phoneVerificationRequestId = body.phone_verification_request_id,
                gatewayPhoneNumber = body.gateway_phone_number,
                callbackNonce = body.nonce,
                verificationExpiresAt = body.verification_expires_at,
                isPhoneVerified = false,
                isLoading = false,
                canRefreshStatus = true,
                message = body.message?.ifBlank { null } ?: "נשלחה שיחת אימות לאותו מספר שהיה בטלפון הישן. אין צורך לענות לשיחה.",
                errorMessage = null
            )
        }
        // Polling starts only after the flash-call state is saved and shown.
        startStatusPolling()
    }

}
