package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository
) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(
        ProfileUiState(loading = true, refreshing = false)
    )

    /**
     * Signs the server-supplied payload with this device's key and switches the flow to waiting
     * for the flash call. Failures propagate to the caller as exceptions carrying a user-facing
     * message; this method sets no error state itself.
     */
    private suspend fun confirmInitialPhoneBindingDevice(
        bindingRequestId: String,
        deviceId: String,
        phoneNumber: String,
        verificationSignaturePayload: String
    ) {
        try {
            // The key pair must exist before signing. Repeated calls are expected to keep the
            // existing pair.
            CryptoManager.generateKeyPairIfNeeded()

            val signature = CryptoManager.signData(verificationSignaturePayload)

            val confirmResponse = profileRepository.confirmPhoneBindingDevice(
                requestId = bindingRequestId,
                deviceId = deviceId,
                signature = signature
            )

            if (!confirmResponse.isSuccessful) {
                throw Exception(responseErrorMessage(confirmResponse, "אישור המכשיר להוספת המספר נכשל"))
            }

            val body = confirmResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר אישור המכשיר")

            // An HTTP success can still carry a logical failure. A blank server message falls back
            // to the default text.
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אישור המכשיר להוספת המספר נכשל")
            }

            val phoneVerificationRequestId = body.phone_verification_request_id
                ?.trim()
                .orEmpty()
            // Normalized before the blank check, so a value that normalizes to empty is rejected
            // below.
            val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)
            val nonce = body.nonce
                ?.trim()
                .orEmpty()
            val verificationExpiresAt = body.verification_expires_at
                ?.trim()
                .orEmpty()

            // The expiry is not required and may stay blank. The other three fields are needed to
            // run the verification call.
            if (
                phoneVerificationRequestId.isBlank() ||
                gatewayPhoneNumber.isBlank() ||
                nonce.isBlank()
            ) {
                throw Exception("תשובת השרת חסרה פרטים לביצוע שיחת האימות")
            }

            // The server's number takes precedence over the one the caller passed in.
            val resolvedPhoneNumber = body.phone_number ?: phoneNumber

            // Persisted before the UI update and polling start, so the pending call state exists
            // even if the screen is rebuilt.
            savePendingPhoneBindingFlashCallState(
                bindingRequestId = bindingRequestId,
                phoneVerificationRequestId = phoneVerificationRequestId,
                phoneNumber = normalizePhoneForServer(resolvedPhoneNumber),
                gatewayPhoneNumber = gatewayPhoneNumber,
                deviceId = deviceId,
                nonce = nonce,
                expiresAt = verificationExpiresAt
            )

            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        requestId = bindingRequestId,
                        deviceId = deviceId,
                        phoneNumber = normalizePhoneForServer(resolvedPhoneNumber),
                        status = body.status ?: "FLASH_CALL_PENDING",
                        nextAction = "WAIT_FOR_FLASH_CALL",
                        phoneVerificationRequestId = phoneVerificationRequestId,
                        gatewayPhoneNumber = gatewayPhoneNumber,
                        nonce = nonce,
                        verificationExpiresAt = verificationExpiresAt,
                        isBusy = false,
                        error = null,
                        canConfirmPhoneBindingDevice = false,
                        canContinueAfterPhoneVerification = false,
                        canSimulateFlashCall = true,
                        canRetryFlashCall = false,
                        isPolling = true,
                        nextActionMessage = "שיחת אימות קצרה תתקבל כעת. אין צורך לענות לשיחה"
                    )
                )
            }

            // Polling starts only after every required field passed validation and was saved.
            startPhoneBindingStatusPolling(bindingRequestId)
        } catch (e: Exception) {
            throw e
        }
    }

    /**
     * Requests another flash call for an existing binding request. An explicit non-blank id wins;
     * otherwise the id stored in the current flow is used.
     */
    fun retryPhoneBindingFlashCall(requestId: String? = null) {
        // Snapshot taken before launching. The phone-number fallback below reads this snapshot,
        // not the state at response time.
        val flow = _uiState.value.phoneBindingFlow

        // A blank or whitespace-only argument is treated as absent.
        val cleanRequestId = requestId
            ?.trim()
            .takeUnless { it.isNullOrBlank() }
            ?: flow.requestId.orEmpty().trim()

        // Falls back to the current device id when the flow has none.
        val deviceId = flow.deviceId
            ?.trim()
            .takeUnless { it.isNullOrBlank() }
            ?: currentDeviceId()

        // Checked before any state change, so the busy flag is never set for a request that cannot
        // be sent.
        if (cleanRequestId.isBlank() || deviceId.isBlank()) {
            updatePhoneBindingError("בקשת האימות או מזהה המכשיר חסרים")
            return
        }

        viewModelScope.launch {
            _uiState.update { current ->
                current.copy(
                    phoneBindingFlow = current.phoneBindingFlow.copy(
                        isBusy = true,
                        error = null,
                        nextActionMessage = "מבקש שיחת אימות נוספת"
                    )
                )
            }

            try {
                val retryResponse = profileRepository.retryPhoneBindingFlashCall(
                    requestId = cleanRequestId,
                    deviceId = deviceId
                )

                if (!retryResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            retryResponse,
                            "לא ניתן לשלוח שיחת אימות נוספת"
                        )
                    )
                }

                val body = retryResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור ניסיון האימות הנוסף")

                if (!body.success) {
                    throw Exception(
                        body.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן לשלוח שיחת אימות נוספת"
                    )
                }

                // Same validation as the first confirmation, except that here the phone number is
                // also required.
                val phoneVerificationRequestId = body.phone_verification_request_id
                    ?.trim()
                    .orEmpty()

                val phoneNumber = normalizePhoneForServer(
                    body.phone_number ?: flow.phoneNumber
                )

                val gatewayPhoneNumber = normalizePhoneForServer(body.gateway_phone_number)

                val nonce = body.nonce
                    ?.trim()
                    .orEmpty()

                val verificationExpiresAt = body.verification_expires_at
                    ?.trim()
                    .orEmpty()

                // The phone number is checked after falling back to the flow's number, so it fails
                // only when both are blank.
                if (
                    phoneVerificationRequestId.isBlank() ||
                    phoneNumber.isBlank() ||
                    gatewayPhoneNumber.isBlank() ||
                    nonce.isBlank()
                ) {
                    throw Exception("תשובת השרת חסרה פרטים לשיחת האימות הנוספת")
                }

                savePendingPhoneBindingFlashCallState(
                    bindingRequestId = cleanRequestId,
                    phoneVerificationRequestId = phoneVerificationRequestId,
                    phoneNumber = phoneNumber,
                    gatewayPhoneNumber = gatewayPhoneNumber,
                    deviceId = deviceId,
                    nonce = nonce,
                    expiresAt = verificationExpiresAt
                )

                // Unlike the initial confirmation, this copy leaves canConfirmPhoneBindingDevice
                // and canContinueAfterPhoneVerification unchanged from the current state.
                _uiState.update { current ->
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            requestId = cleanRequestId,
                            deviceId = deviceId,
                            phoneNumber = phoneNumber,
                            status = body.status ?: "FLASH_CALL_PENDING",
                            nextAction = "WAIT_FOR_FLASH_CALL",
                            phoneVerificationRequestId = phoneVerificationRequestId,
                            gatewayPhoneNumber = gatewayPhoneNumber,
                            nonce = nonce,
                            verificationExpiresAt = verificationExpiresAt,
                            isBusy = false,
                            error = null,
                            canSimulateFlashCall = true,
                            canRetryFlashCall = false,
                            isPolling = true,
                            nextActionMessage = "נשלחה שיחת אימות נוספת. אין צורך לענות לשיחה"
                        )
                    )
                }

                startPhoneBindingStatusPolling(cleanRequestId)
            } catch (e: Exception) {
                // Every failure, including HTTP and validation errors, ends up in the flow's error
                // state. Nothing is rethrown from the coroutine.
                updatePhoneBindingError(e.message ?: "לא ניתן לשלוח שיחת אימות נוספת")
            }
        }
    }

}
