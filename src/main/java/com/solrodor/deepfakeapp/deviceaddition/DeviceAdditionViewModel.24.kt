package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingDeviceActionManager
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.DeviceReenrollmentChallengeRequest
import com.solrodor.deepfakeapp.network.DeviceReenrollmentCompleteRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This file is an excerpt of DeviceAdditionViewModel. It holds the part that completes a
// device reenrollment: it checks the pending request, asks the server for a challenge,
// signs it, submits the completion, and then updates the UI state or reports the failure.
// Members used here but declared in other parts of the class:
//   private fun startStatusPolling()
//   private fun clearPersistedRequest()
//   private fun updateError(message: String)
//   private fun responseErrorMessage(response: Response<*>, fallback: String): String
class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val appContext = application.applicationContext

    companion object {
        private const val TAG_DEVICE_ADDITION = "DEVICE_ADDITION"
        private const val STATUS_COMPLETED = "COMPLETED"
    }

    private val api = ApiClient.createService(appContext)
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    internal suspend fun finalizeDeviceReenrollment() {
        val state = _uiState.value
        val requestId = state.requestId.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()
        // Both ids are trimmed first, so whitespace-only values count as missing; the user gets an
        // error and no network call is made.
        if (requestId.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים להשלמת ההפעלה מחדש.")
            return
        }

        try {
            // Creates the key pair only when absent, so a retry after a failure reuses the same
            // public key instead of replacing it mid-flow.
            CryptoManager.generateKeyPairIfNeeded()
            val publicKey = CryptoManager.getPublicKey()
            val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
            val challengeRequest = DeviceReenrollmentChallengeRequest(
                requestId = requestId,
                device_id = deviceId,
                public_key = publicKey,
                android_id = identity.androidId
            )
            val challengeResponse = api.createDeviceReenrollmentChallenge(challengeRequest)
            if (!challengeResponse.isSuccessful) {
                // HTTP 428 means email authorization is still pending, not a failure: the state
                // moves back to waiting with no error, and polling takes over instead of the catch
                // block reporting it.
                if (challengeResponse.code() == 428) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                            replacementStep = DeviceReplacementStep.STARTING,
                            verificationMessage = "אימות המייל טרם הושלם. פתח את הקישור שנשלח למייל ולאחר מכן חזור לאפליקציה.",
                            needsAuthorizationFromCall = true,
                            errorMessage = null,
                            isWaitingForEmailAuthorization = true,
                            isStartingRequest = false,
                            isVerifying = true
                        )
                    }
                    // The function returns after starting polling, so nothing past this point runs
                    // until a later call.
                    startStatusPolling()
                    return
                }
                throw Exception(responseErrorMessage(challengeResponse, "לא ניתן ליצור אתגר חתימה להפעלה מחדש."))
            }

            val body = challengeResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור אתגר ההפעלה מחדש.")
            // A blank server message is treated like a missing one, so the Hebrew fallback is
            // shown instead of an empty error.
            if (!body.success) throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן ליצור אתגר חתימה להפעלה מחדש.")

            val challenge = body.challenge.orEmpty().trim()
            val challengeToken = body.challenge_token.orEmpty().trim()
            val signingPayload = body.signing_payload.orEmpty().trim()
            // All three fields are required to proceed: the signature covers signing_payload,
            // while challenge and challenge_token are echoed back unchanged in the completion
            // request, so a blank one fails here instead of at the server.
            if (challenge.isBlank() || challengeToken.isBlank() || signingPayload.isBlank()) {
                throw Exception("תשובת השרת חסרה אתגר חתימה להפעלה מחדש.")
            }

            // Only signingPayload is signed, not the raw challenge, and with the key that
            // generateKeyPairIfNeeded ensured exists, whose public half is sent in both requests.
            val signedPayload = CryptoManager.signData(signingPayload)

            val completeRequest = DeviceReenrollmentCompleteRequest(
                requestId = requestId,
                device_id = deviceId,
                public_key = publicKey,
                android_id = identity.androidId,
                challenge = challenge,
                challenge_token = challengeToken,
                device_signed_payload = signedPayload
            )
            val completeResponse = api.completeDeviceReenrollment(completeRequest)
            if (!completeResponse.isSuccessful) {
                // The completion call can also answer 428, so it is handled the same way as on the
                // challenge step; without this branch it would surface as a finalization error.
                if (completeResponse.code() == 428) {
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                            replacementStep = DeviceReplacementStep.STARTING,
                            isWaitingForEmailAuthorization = true,
                            verificationMessage = "אימות המייל טרם הושלם. פתח את הקישור שנשלח למייל ולאחר מכן חזור לאפליקציה.",
                            errorMessage = null,
                            needsAuthorizationFromCall = true,
                            isStartingRequest = false,
                            isVerifying = true
                        )
                    }
                    startStatusPolling()
                    return
                }
                throw Exception(responseErrorMessage(completeResponse, "השלמת ההפעלה מחדש נכשלה."))
            }

            val completeBody = completeResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה לאחר השלמת ההפעלה מחדש.")
            if (!completeBody.success) throw Exception(completeBody.message?.takeIf { it.isNotBlank() } ?: "השלמת ההפעלה מחדש נכשלה.")
            // Local cleanup runs only after both HTTP success and body.success, so a failed or
            // partial completion leaves the persisted request and pending markers in place for a
            // retry.
            clearPersistedRequest()
            IncomingCallReceiver.clearPendingPhoneVerificationState(
                context = appContext,
                reason = "device_reenrollment_finalized"
            )
            PendingDeviceActionManager.markCompleted(appContext)
            RestoreReenrollmentManager.clearUnknownDeviceIncidentNotification(appContext)
            RestoreReenrollmentManager.markDeviceReenrollmentCryptographicallyCompleted(
                context = appContext,
                deviceDescription = completeBody.device_description
            )

            _uiState.update {
                it.copy(
                    isVisible = true,
                    stage = DeviceAdditionStage.COMPLETED,
                    flowType = "REENROLL_EXISTING_DEVICE",
                    deviceAuthorizationStatus = "REENROLLMENT",
                    replacementStep = DeviceReplacementStep.COMPLETED,
                    needsAuthorizationFromCall = false,
                    verificationStatus = completeBody.code ?: STATUS_COMPLETED,
                    verificationMessage = completeBody.message?.takeIf { message -> message.isNotBlank() }
                        ?: "ההפעלה מחדש הושלמה בהצלחה.",
                    completionStatus = DeviceAdditionCompletion(
                        userId = completeBody.user_id,
                        phoneNumber = completeBody.phone_number,
                        deviceDescription = completeBody.device_description,
                        backendCompleted = true,
                        completionMessage = completeBody.message?.takeIf { message -> message.isNotBlank() }
                            ?: "ההפעלה מחדש הושלמה בהצלחה. יש להתחבר מחדש."
                    ),
                    errorMessage = null,
                    needsReenrollment = false,
                    isWaitingForPhoneVerification = false,
                    isWaitingForEmailAuthorization = false,
                    isStartingRequest = false,
                    isVerifying = false
                )
            }
        } catch (error: Exception) {
            // Every failure lands here, including thrown server messages, and leaves the flow at
            // FINALIZING with an error so the user can retry this step; email waiting and
            // verifying flags are cleared.
            Log.e(TAG_DEVICE_ADDITION, "Device reenrollment finalization failed", error)
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.FINALIZING,
                    replacementStep = DeviceReplacementStep.FINALIZING,
                    errorMessage = error.message ?: "השלמת ההפעלה מחדש נכשלה.",
                    verificationMessage = null,
                    needsAuthorizationFromCall = false,
                    isVerifying = false,
                    isStartingRequest = false
                )
            }
        }
    }

}
