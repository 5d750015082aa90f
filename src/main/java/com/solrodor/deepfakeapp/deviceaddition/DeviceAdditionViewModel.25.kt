package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ConfirmDeviceAdditionFinalDeviceRequest
import com.solrodor.deepfakeapp.network.DeviceAdditionRequestReference
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "DEVICE_ADDITION"
    }

    private val appContext = application.applicationContext
    private val api = ApiService.create()
    private val _uiState = MutableStateFlow(createInitialUiState())

    // Finishes adding this device: obtains a final challenge when none was given, signs it,
    // confirms the device with the server and moves the UI state to COMPLETED.
    suspend fun finalizeDeviceAddition(statusSignaturePayload: String?) {
        val fallbackMessage = "השלמת הוספת המכשיר נכשלה."
        // If critical permissions are still missing, finalization stops here without contacting
        // the server.
        if (requireCriticalPermissionsBeforeFinalization(false)) return
        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        // All three identifiers are trimmed first, so values made only of whitespace count as
        // missing and no request is sent.
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת הוספת המכשיר.")
            return
        }

        try {
            // A non-blank payload from the status step is signed as given, and the final-challenge
            // request is skipped; only a blank or null payload costs an extra round trip.
            val signaturePayload = if (statusSignaturePayload.orEmpty().trim().isNotBlank()) statusSignaturePayload.orEmpty().trim() else {
                    val challenge = api.createDeviceAdditionFinalChallenge(
                        DeviceAdditionRequestReference(
                            request_id = requestId,
                            request_token = requestToken,
                            device_id = deviceId
                        )
                    )
                    if (!challenge.isSuccessful) {
                        throw Exception(responseErrorMessage(challenge, "יצירת אתגר האישור הסופי נכשלה."))
                    }
                    val body = challenge.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר האישור הסופי.")
                    if (!body.success) {
                        throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "יצירת אתגר האישור הסופי נכשלה.")
                    }
                    body.signature_payload.orEmpty().trim()
                }

            // This check covers both sources, so a blank payload from the server's challenge fails
            // here rather than being signed.
            if (signaturePayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה סופי.")
            }

            // The key pair must exist before signing, so this is called on every attempt and can
            // be repeated safely.
            CryptoManager.generateKeyPairIfNeeded()
            val signature = CryptoManager.signData(signaturePayload)

            val response = api.confirmDeviceAdditionFinalDevice(
                ConfirmDeviceAdditionFinalDeviceRequest(
                    request_id = requestId,
                    request_token = requestToken,
                    device_id = deviceId,
                    signature_payload = signature
                )
            )

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackMessage))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת הוספת המכשיר.")

            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
            }

            // Local cleanup runs only after the server has confirmed success; any earlier throw
            // leaves the persisted request and pending state in place, so the flow can be retried.
            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(appContext, "device_addition_finalized")
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            val resolutionMessage = "הטלפון ״${body.device_description.orEmpty()}״ נוסף בהצלחה לחשבונך"
            postDeviceFlowSuccessNotification(resolutionMessage)
            // The client treats a missing or blank session token as needing sign-in even when the
            // server reports authentication_required as false.
            val authenticationRequired = body.authentication_required || body.token.isNullOrBlank()

            // This reads the current state rather than currentState, because the entry context may
            // have changed while the network calls were suspended.
            if (_uiState.value.entryContext?.restoreReenrollment == true) {
                RestoreReenrollmentManager.markRestoreCompleted(appContext, body.device_description)
            }

            // The flags for loading, refreshing, verification and permission sync are all reset
            // together, so that no progress indicator remains once the stage is COMPLETED.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.COMPLETED,
                    deviceStatus = body.status ?: "COMPLETED",
                    isLoading = false,
                    isRefreshingCommand = false,
                    isPhoneVerificationActive = false,
                    isVerificationTimedOut = false,
                    statusMessage = body.message?.takeIf { message -> message.isNotBlank() }
                        ?: "הטלפון החדש נוסף בהצלחה לחשבונך",
                    isCompleted = true,
                    completion = DeviceAdditionCompletion(
                        token = body.token,
                        trustedDeviceToken = body.trusted_device_token,
                        userId = body.user_id,
                        identityId = body.identity_id,
                        phoneNumber = body.phone_number,
                        deviceDescription = body.device_description,
                        authenticationRequired = authenticationRequired,
                        message = body.message?.takeIf { message -> message.isNotBlank() }
                            ?: if (authenticationRequired) "הטלפון נוסף בהצלחה לחשבונך" else "המכשיר החדש נוסף בהצלחה לחשבונך."
                    ),
                    isPassivePermissionStatusSyncActive = false,
                    error = null
                )
            }
        } catch (error: Exception) {
            // Every failure, whether from HTTP status, an empty body or success set to false, ends
            // here and leaves the stage unchanged, with only an error shown.
            Log.e(TAG, "Device addition finalization failed", error)
            updateError(error.message ?: fallbackMessage)
        }
    }

}
