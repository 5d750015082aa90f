package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ConfirmDeviceReplacementFinalDeviceRequest
import com.solrodor.deepfakeapp.network.DeviceReplacementRequestReference
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    companion object

    private val appContext = application.applicationContext

    private val api: ApiService

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    // Signs the final challenge (requesting one from the server when no payload is given)
    // and confirms this device as the replacement device.
    private suspend fun finalizeDeviceReplacement(statusSignaturePayload: String?) {
        // A true result means the permission check has already handled the UI, so finalization
        // stops here without touching server state.
        if (requireCriticalPermissionsBeforeFinalization(replacement = true)) {
            return
        }

        val currentState = _uiState.value
        val requestId = currentState.requestId.orEmpty().trim()
        val requestToken = currentState.requestToken.orEmpty().trim()
        val deviceId = currentState.deviceId.orEmpty().trim()

        // All three identifiers are required by both the challenge and confirm requests; they are
        // trimmed first so whitespace-only values count as missing.
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת החלפת המכשיר.")
            return
        }

        try {
            val providedSignature = statusSignaturePayload.orEmpty().trim()
            // A non-blank payload from the status response is signed as is, which skips the extra
            // round trip for a new final challenge.
            val finalSignaturePayload = if (providedSignature.isNotBlank()) {
                providedSignature
            } else {
                val finalChallengeResponse = api.createDeviceReplacementFinalChallenge(
                    DeviceReplacementRequestReference(
                        requestId,
                        requestToken,
                        deviceId,
                    ),
                )
                if (!finalChallengeResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            finalChallengeResponse,
                            "יצירת אתגר האישור הסופי להחלפה נכשלה.",
                        )
                    )
                }

                val finalChallengeBody = finalChallengeResponse.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר האישור הסופי.")

                if (!finalChallengeBody.success) {
                    // Only the case of a required but not yet completed wait switches to the
                    // waiting stage; any other unsuccessful body is treated as a failure below.
                    if (finalChallengeBody.security_wait_required == true &&
                        finalChallengeBody.security_wait_completed == false
                    ) {
                        _uiState.update {
                            it.copy(
                                stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                                replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                                securityWaitRequired = true,
                                securityWaitCompleted = false,
                                securityWaitUntil = finalChallengeBody.security_wait_until,
                                remainingSeconds = finalChallengeBody.security_wait_remaining_seconds ?: 0L,
                                loading = false,
                                polling = true,
                                statusMessage = finalChallengeBody.message?.takeIf { it.isNotBlank() }
                                    ?: "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                                error = null,
                            )
                        }
                        // Polling takes over from here, so the confirm call is not attempted until
                        // the delay has passed.
                        startStatusPolling()
                        return
                    }

                    throw Exception(
                        finalChallengeBody.message?.takeIf { it.isNotBlank() }
                            ?: "יצירת אתגר האישור הסופי להחלפה נכשלה."
                    )
                }

                finalChallengeBody.signature_payload?.trim().orEmpty()
            }

            // Covers both a blank payload from the caller's path and a successful challenge body
            // that carried no signature payload.
            if (finalSignaturePayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה סופי.")
            }

            // The key pair must exist before signing, because the server checks this signature
            // against this device's key.
            CryptoManager.generateKeyPairIfNeeded()
            val hardwareSignature = CryptoManager.signData(finalSignaturePayload)

            val confirmResponse = api.confirmDeviceReplacementFinalDevice(
                ConfirmDeviceReplacementFinalDeviceRequest(
                    requestId,
                    requestToken,
                    deviceId,
                    hardwareSignature,
                ),
            )
            if (!confirmResponse.isSuccessful) {
                throw Exception(
                    responseErrorMessage(
                        confirmResponse,
                        "השלמת החלפת המכשיר נכשלה.",
                    )
                )
            }

            val body = confirmResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת ההחלפה.")
            if (!body.success) {
                // The server can still enforce the security delay at confirm time, so the same
                // waiting transition is repeated here.
                if (body.security_wait_required == true && body.security_wait_completed == false) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_SECURITY_DELAY,
                            replacementStep = DeviceReplacementStep.WAITING_SECURITY_DELAY,
                            securityWaitRequired = true,
                            securityWaitCompleted = false,
                            securityWaitUntil = body.security_wait_until,
                            remainingSeconds = body.security_wait_remaining_seconds ?: 0L,
                            loading = false,
                            polling = true,
                            statusMessage = body.message?.takeIf { it.isNotBlank() }
                                ?: "תקופת ההגנה עדיין פעילה. אין צורך לבצע פעולה נוספת כעת.",
                            error = null,
                        )
                    }
                    startStatusPolling()
                    return
                }

                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "השלמת החלפת המכשיר נכשלה.")
            }

            // Local cleanup runs only after the server confirms success, so a failed confirm
            // leaves the persisted request available for a retry.
            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                appContext,
                "device_replacement_finalized",
            )
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            val completionContext = _uiState.value.entryContext
            // During restore re-enrollment no success notification is posted here; that path is
            // marked completed further down instead.
            if (completionContext?.restoreReenrollment != true) {
                val replacementDeviceDescription = body.device_description
                    ?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: "הטלפון החדש"
                postDeviceFlowSuccessNotification(
                    message = "הטלפון ״$replacementDeviceDescription״ הוגדר בהצלחה כטלפון הפעיל בחשבונך",
                )
            }

            val completion = DeviceAdditionCompletion(
                body.token,
                body.trusted_device_token,
                body.user_id,
                body.identity_id,
                body.primary_phone_number,
                body.device_description,
                body.authentication_required || body.token.isNullOrBlank(),
                body.message?.takeIf { it.isNotBlank() }
                    ?: if (body.authentication_required || body.token.isNullOrBlank()) {
                        "המכשיר הוחלף בהצלחה. יש להתחבר מחדש."
                    } else {
                        "המכשיר הוחלף בהצלחה והמכשיר החדש הופעל בחשבונך."
                    },
            )

            // Read again from the current state instead of reusing the earlier value, matching how
            // the state may have changed during the suspending calls.
            if (_uiState.value.entryContext?.restoreReenrollment == true) {
                RestoreReenrollmentManager.markRestoreCompleted(
                    appContext,
                    body.device_description,
                )
            }

            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.COMPLETED,
                    error = null,
                    loading = false,
                    polling = false,
                    statusMessage = body.message?.takeIf { message -> message.isNotBlank() }
                        ?: "המכשיר הוחלף בהצלחה והמכשיר החדש הופעל בחשבונך.",
                    replacementStep = DeviceReplacementStep.COMPLETED,
                    replacementStatus = body.status ?: "COMPLETED",
                    statusReady = false,
                    statusFailed = false,
                    completionData = completion,
                    completed = true,
                    completionAcknowledged = false,
                )
            }
        } catch (error: Exception) {
            Log.e("DEVICE_ADDITION", "Device replacement finalization failed", error)
            // Any failure, from the network, an empty body or signing, returns to the finalizing
            // stage with polling off, so the user can retry with the same request.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    loading = false,
                    polling = false,
                    replacementStep = DeviceReplacementStep.FINALIZING,
                    statusMessage = null,
                    error = error.message ?: "השלמת החלפת המכשיר נכשלה.",
                )
            }
        }
    }

}
