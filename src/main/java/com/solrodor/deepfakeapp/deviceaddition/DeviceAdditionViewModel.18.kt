package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ConfirmDeviceAdditionDeviceRequest
import com.solrodor.deepfakeapp.network.DeviceAdditionRequestReference
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(
    application: Application
) : AndroidViewModel(application) {

    private val api: ApiService
    private val _uiState = MutableStateFlow(initialState())

    private suspend fun confirmInitialDeviceSignature(
        requestId: String,
        requestToken: String,
        deviceId: String,
        signaturePayload: String
    ) {
        // A key pair must exist before signing; it is created only when missing.
        CryptoManager.generateKeyPairIfNeeded()

        val signature = CryptoManager.signData(signaturePayload)

        val response = api.confirmDeviceAdditionDevice(
            ConfirmDeviceAdditionDeviceRequest(
                requestId,
                requestToken,
                deviceId,
                signature
            )
        )

        // An HTTP failure, a missing body and a false success flag each throw, so the caller's
        // handler decides how the error is shown.
        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "אישור הטלפון החדש נכשל."))
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור הטלפון.")

        if (!body.success) {
            throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אישור הטלפון החדש נכשל.")
        }

        // Status is trimmed and upper-cased with a fixed locale so matching against the literals
        // below doesn't depend on the device language; a null status becomes an empty string and
        // falls to the else branch.
        val status = body.status.orEmpty().trim().uppercase(Locale.US)

        _uiState.update {
            it.copy(
                status = status,
                nextStep = body.next_step,
                deviceConfirmed = true,
                newDeviceInstructions = body.message,
                existingDeviceInstructions = body.message,
                pairingRequired = body.pairing_required,
                pairingCode = body.pairing_code,
                pairingUri = body.pairing_uri,
                pairingCodeLength = body.pairing_code_length,
                isBusy = false,
                message = body.message?.takeIf { it.isNotBlank() } ?: it.message,
                errorMessage = null
            )
        }

        when (status) {
            "PHONE_VERIFICATION_PENDING" -> {
                val verificationRequestId = body.phone_verification_request_id
                val gatewayPhone = body.gateway_phone_number
                val nonce = body.nonce

                // The flash call can only be awaited when the server supplied all of its details.
                if (
                    verificationRequestId.isNullOrBlank() ||
                    gatewayPhone.isNullOrBlank() ||
                    nonce.isNullOrBlank()
                ) {
                    // With incomplete flash call details, the server's own status is reloaded
                    // instead of waiting for a call; polling starts only if that refresh reports
                    // success.
                    refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                        if (success) startStatusPolling()
                    }
                    return
                }

                // The flash call details are saved before the state switches to waiting, so the
                // request can be resumed from what was stored.
                saveFlashCallState(
                    requestId = requestId,
                    requestToken = requestToken,
                    phoneVerificationRequestId = verificationRequestId,
                    phoneNumber = body.phone_number ?: _uiState.value.phoneNumber,
                    gatewayPhoneNumber = gatewayPhone,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = body.verification_expires_at
                )

                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                        phoneVerificationRequestId = body.phone_verification_request_id,
                        gatewayPhoneNumber = body.gateway_phone_number,
                        verificationNonce = body.nonce,
                        verificationExpiresAt = body.verification_expires_at,
                        waitingForFlashCall = true,
                        message = "נשלחה שיחת אימות לטלפון החדש. אין צורך לענות לשיחה."
                    )
                }

                startStatusPolling()
            }

            "EXISTING_DEVICE_APPROVED" -> {
                // Approval from the existing device leads straight into starting phone
                // verification on this device, using the ids already held in the state.
                startDeviceAdditionPhoneVerificationInternal()
            }

            else -> {
                refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                    if (success) startStatusPolling()
                }
            }
        }
    }

    /**
     * Reads the ids from the current state rather than taking parameters, so it relies on the
     * confirm step having stored them first.
     */
    private suspend fun startDeviceAdditionPhoneVerificationInternal() {
        val current = _uiState.value
        val requestId = current.requestId.orEmpty().trim()
        val requestToken = current.requestToken.orEmpty().trim()
        val deviceId = current.deviceId.orEmpty().trim()

        // Blank or missing ids stop here with an error, before any busy state is shown or a
        // request is sent.
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להתחלת אימות מספר הטלפון החדש.")
            return
        }

        // Pairing data from the confirm step is cleared and the busy flag is raised before the
        // network call; if the call throws, only the caller can reset the busy flag.
        _uiState.update {
            it.copy(
                isBusy = true,
                stage = DeviceAdditionStage.STARTING,
                newDeviceInstructions = "השאר את המסך בטלפון החדש פתוח עד לזיהוי שיחת האימות.",
                existingDeviceInstructions = null,
                pairingRequired = false,
                pairingCode = null,
                pairingUri = null,
                pairingCodeLength = null,
                waitingForFlashCall = false,
                message = "האישור מהטלפון הקיים התקבל. מתחיל אימות אוטומטי של המספר בטלפון החדש.",
                errorMessage = null
            )
        }

        val response = api.startDeviceAdditionPhoneVerification(
            DeviceAdditionRequestReference(
                requestId,
                requestToken,
                deviceId
            )
        )

        if (!response.isSuccessful) {
            throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את אימות מספר הטלפון החדש."))
        }

        val body = response.body()
            ?: throw Exception("השרת החזיר תשובה ריקה בתחילת אימות המספר.")

        if (!body.success) {
            throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את אימות מספר הטלפון החדש.")
        }

        val verificationRequestId = body.phone_verification_request_id
        val gatewayPhone = body.gateway_phone_number
        val nonce = body.nonce

        // Same rule as in the confirm step: without all three details there is no flash call to
        // wait for, so the status is refreshed instead.
        if (
            verificationRequestId.isNullOrBlank() ||
            gatewayPhone.isNullOrBlank() ||
            nonce.isNullOrBlank()
        ) {
            refreshDeviceAdditionStatusInternal(showBusy = false).also { success ->
                if (success) startStatusPolling()
            }
            return
        }

        saveFlashCallState(
            requestId = requestId,
            requestToken = requestToken,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = body.phone_number ?: current.phoneNumber,
            gatewayPhoneNumber = gatewayPhone,
            deviceId = deviceId,
            nonce = nonce,
            expiresAt = body.verification_expires_at
        )

        _uiState.update {
            // Missing status and next step fall back to the values that mean a flash call is
            // pending, keeping the state consistent with the waiting stage.
            it.copy(
                isBusy = false,
                stage = DeviceAdditionStage.WAITING_FLASH_CALL,
                status = body.status ?: "PHONE_VERIFICATION_PENDING",
                nextStep = body.next_step ?: "WAIT_FOR_FLASH_CALL",
                phoneVerificationRequestId = body.phone_verification_request_id,
                gatewayPhoneNumber = body.gateway_phone_number,
                verificationNonce = body.nonce,
                verificationExpiresAt = body.verification_expires_at,
                flashCallDetected = false,
                waitingForFlashCall = true,
                message = body.message?.takeIf { it.isNotBlank() }
                    ?: "נשלחה שיחת אימות לטלפון החדש. אין צורך לענות לשיחה.",
                errorMessage = null
            )
        }

        startStatusPolling()
    }

}
