package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ConfirmDeviceReplacementNewDeviceRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private val api: ApiService
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    // Signs the payload with the device key, confirms the new device with the server, then moves on
    // to flash-call verification, phone verification, or a status refresh depending on the reply.
    private suspend fun confirmInitialReplacementSignature(
        requestId: String,
        requestToken: String,
        deviceId: String,
        signaturePayload: String
    ) {
        // The key pair is ensured before signing so that signData always has a device key to use,
        // even on first run.
        CryptoManager.generateKeyPairIfNeeded()
        val signature = CryptoManager.signData(signaturePayload)

        val response = api.confirmDeviceReplacementNewDevice(
            ConfirmDeviceReplacementNewDeviceRequest(
                requestId,
                requestToken,
                deviceId,
                signature
            )
        )

        if (!response.isSuccessful) {
            throw Exception(
                responseErrorMessage(
                    response,
                    "אישור הטלפון החדש בתהליך ההחלפה נכשל."
                )
            )
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור הטלפון החדש.")

        // A blank server message is replaced by the fixed fallback text, so the thrown error never
        // carries an empty message.
        if (!body.success) {
            throw Exception(
                body.message?.takeIf { msg -> msg.isNotBlank() }
                    ?: "אישור הטלפון החדש בתהליך ההחלפה נכשל."
            )
        }

        // Status is trimmed and upper-cased with Locale.US so the comparisons below hold whatever
        // the device locale is; a null status becomes an empty string, which matches no branch and
        // falls through to the status refresh.
        val status = (body.status ?: "").trim().uppercase(Locale.US)

        _uiState.update {
            it.copy(
                deviceReplacementStatus = status,
                deviceReplacementNextStep = body.next_step,
                isNewDeviceSignatureConfirmed = true,
                deviceReplacementMessage = body.message,
                pairingRequired = body.pairing_required,
                pairingCode = body.pairing_code,
                pairingUri = body.pairing_uri,
                pairingCodeLength = body.pairing_code_length,
                hasReplacementFlashCallTimedOut = false,
                message = body.message?.takeIf { msg -> msg.isNotBlank() } ?: it.message,
                errorText = null
            )
        }

        // Flash-call waiting is entered only when status is PHONE_VERIFICATION_PENDING and all
        // three of request id, gateway number and nonce are non-blank; if any is missing the reply
        // falls through to the later branches.
        if (status == "PHONE_VERIFICATION_PENDING" &&
            !body.phone_verification_request_id.isNullOrBlank() &&
            !body.gateway_phone_number.isNullOrBlank() &&
            !body.nonce.isNullOrBlank()
        ) {
            // The request id, token and device id are saved together with the verification fields.
            // The phone number falls back to the one already held in the UI state when the server
            // omits it.
            saveReplacementFlashCallState(
                replacementRequestId = requestId,
                replacementToken = requestToken,
                phoneVerificationRequestId = body.phone_verification_request_id ?: "",
                phoneNumber = body.phone_number ?: _uiState.value.phoneNumber,
                gatewayPhoneNumber = body.gateway_phone_number ?: "",
                deviceId = deviceId,
                nonce = body.nonce ?: "",
                expiresAt = body.verification_expires_at
            )

            _uiState.update {
                it.copy(
                    currentStage = DeviceAdditionStage.WAITING_FLASH_CALL,
                    deviceReplacementStep = DeviceReplacementStep.WAITING_FLASH_CALL,
                    deviceReplacementPhoneVerificationRequestId = body.phone_verification_request_id,
                    deviceReplacementGatewayPhoneNumber = body.gateway_phone_number,
                    deviceReplacementNonce = body.nonce,
                    deviceReplacementVerificationExpiresAt = body.verification_expires_at,
                    isReplacementFlashCallWaitingMode = true,
                    message =
                        "נשלחה שיחת אימות לאותו מספר שהיה משויך לטלפון הישן. אין צורך לענות לשיחה."
                )
            }

            startStatusPolling()
            return
        }

        // Phone verification starts directly only when the old device is known to be available;
        // null or false falls through to the refresh.
        if (status == "OLD_DEVICE_APPROVED" && _uiState.value.oldDeviceAvailable == true) {
            startDeviceReplacementPhoneVerificationInternal()
            return
        }

        // Polling starts only if the refresh reports that it should continue.
        if (refreshDeviceReplacementStatusInternal(showBusy = false)) {
            startStatusPolling()
        }
    }

}
