package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// Lets a user approve or reject a phone binding transfer from the source device.
// Declared elsewhere in this class:
//   private suspend fun loadMyPhonesInternal(showLoading: Boolean, restartStatusPolling: Boolean)
//   private fun currentDeviceId(): String
//   fun responseErrorMessage(response: Response<*>, fallback: String): String
class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val profileRepository = ProfileRepository()

    private val _uiState = MutableStateFlow(ProfileUiState())

    /**
     * Approves or rejects a phone binding transfer from the source device. It requests a
     * challenge, signs the approval or rejection payload with the device key, and sends the
     * decision. Results and errors are reported through pendingPhoneBindingMessage and
     * pendingPhoneBindingSuccessMessage rather than thrown.
     */
    private fun decidePhoneBindingTransferFromSource(
        requestId: String,
        approve: Boolean
    ) {
        // The trimmed id is used both for the lookup and for every later request, so surrounding
        // whitespace from the caller does not cause a miss.
        val cleanRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val request = _uiState.value.pendingPhoneBindings.firstOrNull {
            it.requestId == cleanRequestId
        }

        if (cleanRequestId.isBlank() || request == null) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage = "בקשת העברת המספר לא נמצאה"
                )
            }
            return
        }

        if (!request.isTransfer) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "הבקשה אינה בקשת העברת מספר"
                )
            }
            return
        }

        if (!request.isSourceDevice(currentDeviceId)) {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "אישור או דחיית ההעברה חייבים להתבצע מהטלפון הקודם"
                )
            }
            return
        }

        // Locale.US keeps the uppercase mapping independent of the device language, so the status
        // compare with TRANSFER_REQUIRED stays stable (Turkish dotted i, for example).
        val requiredStatus =
            request.status.uppercase(Locale.US)

        if (requiredStatus != "TRANSFER_REQUIRED") {
            _uiState.update {
                it.copy(
                    pendingPhoneBindingMessage =
                        "בקשת ההעברה אינה בשלב המתאים לאישור מהטלפון הקודם"
                )
            }
            return
        }

        // The guard checks above run synchronously against the current UI state, so an unknown,
        // non-transfer, wrong-device or wrong-status request never starts a network call or sets
        // the busy flag.
        viewModelScope.launch {
            _uiState.update {
                // Clears the previous error and success messages before starting, so only the
                // outcome of this attempt is shown.
                it.copy(
                    pendingPhoneBindingMessage = null,
                    isHandlingPhoneBindingRequest = true,
                    pendingPhoneBindingSuccessMessage = null
                )
            }

            try {
                val challengeResponse =
                    profileRepository.createPhoneBindingTransferSourceChallenge(
                        requestId = cleanRequestId,
                        sourceDeviceId = currentDeviceId
                    )

                if (!challengeResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = challengeResponse,
                            fallback = "יצירת אתגר האישור בטלפון הקודם נכשלה"
                        )
                    )
                }

                val challenge =
                    challengeResponse.body()
                        ?: throw Exception(
                            "השרת החזיר תשובה ריקה עבור אתגר האישור בטלפון הקודם"
                        )

                // A 2xx response can still carry success = false; its message is preferred when
                // non-blank, otherwise the fixed fallback is used.
                if (!challenge.success) {
                    throw Exception(
                        challenge.message
                            ?.takeIf { it.isNotBlank() }
                            ?: "יצירת אתגר האישור בטלפון הקודם נכשלה"
                    )
                }

                // An already-approved transfer ends here even when approve is false, so a
                // rejection attempt reports the earlier approval instead of failing, and no
                // signature is made.
                if (challenge.already_approved) {
                    _uiState.update {
                        it.copy(
                            pendingPhoneBindingMessage = null,
                            isHandlingPhoneBindingRequest = false,
                            pendingPhoneBindingSuccessMessage =
                                "העברת המספר כבר אושרה מהטלפון הקודם"
                        )
                    }
                    // Refreshes the phone list quietly, without a loading indicator and without
                    // restarting status polling.
                    loadMyPhonesInternal(
                        showLoading = false,
                        restartStatusPolling = false
                    )
                    return@launch
                }

                // Approval and rejection sign different server-issued payloads, so a signature
                // made for one decision can't be sent as the other. A missing payload becomes
                // blank and is reported as an error below.
                val signaturePayload =
                    if (approve) {
                        challenge.signature_payload
                    } else {
                        challenge.rejection_signature_payload
                    }.orEmpty()
                        .trim()

                if (signaturePayload.isBlank()) {
                    throw Exception(
                        if (approve) {
                            "אתגר חתימת האישור אינו זמין"
                        } else {
                            "אתגר חתימת הדחייה אינו זמין"
                        }
                    )
                }

                // Signing needs the device key pair, so it is created first if it does not exist
                // yet.
                CryptoManager.generateKeyPairIfNeeded()

                val signature =
                    CryptoManager.signData(signaturePayload)

                val decisionResponse =
                    if (approve) {
                        profileRepository.approvePhoneBindingTransferSource(
                            requestId = cleanRequestId,
                            sourceDeviceId = currentDeviceId,
                            signature = signature
                        )
                    } else {
                        profileRepository.rejectPhoneBindingTransferSource(
                            requestId = cleanRequestId,
                            sourceDeviceId = currentDeviceId,
                            signature = signature
                        )
                    }

                if (!decisionResponse.isSuccessful) {
                    throw Exception(
                        responseErrorMessage(
                            response = decisionResponse,
                            fallback =
                                if (approve) {
                                    "אישור העברת המספר נכשל"
                                } else {
                                    "דחיית העברת המספר נכשלה"
                                }
                        )
                    )
                }

                val result =
                    decisionResponse.body()
                        ?: throw Exception(
                            "השרת החזיר תשובה ריקה לאחר החלטת הטלפון הקודם"
                        )

                if (!result.success) {
                    throw Exception(
                        result.message
                            ?.takeIf { it.isNotBlank() }
                            ?: if (approve) {
                                "אישור העברת המספר נכשל"
                            } else {
                                "דחיית העברת המספר נכשלה"
                            }
                    )
                }

                val successMessage =
                    result.message?.takeIf { it.isNotBlank() }
                        ?: if (approve) {
                            "העברת המספר אושרה מהטלפון הקודם"
                        } else {
                            "העברת המספר נדחתה"
                        }

                _uiState.update {
                    it.copy(
                        pendingPhoneBindingMessage = null,
                        isHandlingPhoneBindingRequest = false,
                        pendingPhoneBindingSuccessMessage = successMessage
                    )
                }

                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            } catch (e: Exception) {
                _uiState.update {
                    it.copy(
                        pendingPhoneBindingMessage =
                            e.message
                                ?: if (approve) {
                                    "אישור העברת המספר נכשל"
                                } else {
                                    "דחיית העברת המספר נכשלה"
                                },
                        isHandlingPhoneBindingRequest = false
                    )
                }
            }
        }
    }
}
