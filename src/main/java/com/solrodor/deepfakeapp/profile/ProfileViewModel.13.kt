package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

private val _uiState =
    MutableStateFlow(
        ProfileUiState()
    )

/**
 * Finds the pending phone binding request by id and moves the UI state
 * on according to the request's status.
 */
fun resumePhoneBindingRequest(
    requestId: String
) {
    // The id is trimmed before lookup, so an id with stray whitespace still matches the stored
    // request; a blank id simply finds nothing.
    val normalizedRequestId =
        requestId.trim()

    val request =
        _uiState.value.pendingPhoneBindings.firstOrNull {
            it.requestId == normalizedRequestId
        }

    if (request == null) {
        updatePhoneBindingError(
            message = "בקשת הוספת המספר לא נמצאה"
        )
        return
    }

    // Status is upper-cased with Locale.US so matching does not depend on the device locale; any
    // status not listed falls to the error branch.
    when (request.status.uppercase(Locale.US)) {
        "ACTION_REQUIRED" -> {
            startPhoneBindingAction(
                requestId = request.requestId
            )
        }

        "DEVICE_CHALLENGE_ISSUED" -> {
            val signaturePayload =
                request.initialSignaturePayload
                    .orEmpty()
                    .trim()

            // A blank or null payload cannot be confirmed, so the user is told to restart instead
            // of sending an empty signature.
            if (signaturePayload.isBlank()) {
                updatePhoneBindingError(
                    message = "לא ניתן להמשיך את האימות. יש להתחיל מחדש"
                )
                return
            }

            // The device confirmation is a suspend call, so it runs in viewModelScope; the spinner
            // state is set first so the UI shows it before the call can finish or fail.
            viewModelScope.launch {
                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow =
                            state.phoneBindingFlow.fromPendingRequest(
                                request = request
                            ).copy(
                                isConfirmingDevice = true,
                                statusMessage =
                                    "מאשר את המכשיר הפעיל"
                            )
                    )
                }

                try {
                    confirmInitialPhoneBindingDevice(
                        requestId = request.requestId,
                        deviceId = request.deviceId,
                        phoneNumber = request.phoneNumber,
                        signaturePayload = signaturePayload
                    )
                } catch (exception: Exception) {
                    // Any failure of the confirmation ends in an error message, using the
                    // exception text when it has one.
                    updatePhoneBindingError(
                        message =
                            exception.message ?: "אישור המכשיר נכשל"
                    )
                }
            }
        }

        "FLASH_CALL_PENDING" -> {
            // Flash-call state is restored before polling starts, so the first poll result lands
            // on a restored flow rather than a fresh one.
            restoreFlashCallStateIfAvailable(
                request = request
            )

            startPhoneBindingStatusPolling(
                requestId = request.requestId
            )

            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            statusMessage =
                                "ממתין לשיחת האימות הקצרה"
                        )
                )
            }
        }

        "EMAIL_CONFIRMATION_PENDING" -> {
            startPhoneBindingStatusPolling(
                requestId = request.requestId
            )

            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            statusMessage =
                                "המספר אומת וממתין לאישור סופי מתוך האפליקציה"
                        )
                )
            }
        }

        "FINAL_DEVICE_CONFIRMATION_PENDING" -> {
            // No polling starts here; the flow only waits for the extra confirmation, with wording
            // that depends on whether this is a transfer.
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow =
                        state.phoneBindingFlow.fromPendingRequest(
                            request = request
                        ).copy(
                            statusMessage =
                                if (request.isTransfer) {
                                    "נדרש אישור נוסף כדי להשלים את העברת המספר"
                                } else {
                                    "נדרש אישור נוסף כדי להשלים את הוספת המספר"
                                }
                        )
                )
            }
        }

        "TRANSFER_REQUIRED" -> {
            // The device id is read once so both ownership checks compare against the same value.
            val currentDeviceId = currentDeviceId()

            when {
                // The source check comes first; on the source phone only an info message is shown
                // and no polling starts, since the decision is made there.
                request.isSourceDevice(
                    deviceId = currentDeviceId
                ) -> {
                    _uiState.update { state ->
                        state.copy(
                            errorMessage = null,
                            infoMessage =
                                "נדרש אישור או דחייה להעברת המספר מהטלפון הזה"
                        )
                    }
                }

                // On the target phone polling starts and the flow waits for the source phone or
                // the alternative route.
                request.isTargetDevice(
                    deviceId = currentDeviceId
                ) -> {
                    startPhoneBindingStatusPolling(
                        requestId = request.requestId
                    )

                    _uiState.update { state ->
                        state.copy(
                            phoneBindingFlow =
                                state.phoneBindingFlow.fromPendingRequest(
                                    request = request
                                ).copy(
                                    statusMessage =
                                        "המספר אומת. ממתין לאישור מהטלפון הקודם או לבחירה במסלול החלופי"
                                )
                        )
                    }
                }

                else -> {
                    // A transfer that matches neither device is not resumed here.
                    updatePhoneBindingError(
                        message = "בקשת ההעברה אינה שייכת לטלפון זה"
                    )
                }
            }
        }

        else -> {
            // The server's failure reason is shown when present and not blank; otherwise a generic
            // message is used.
            updatePhoneBindingError(
                message =
                    request.failureReason
                        ?.takeIf { it.isNotBlank() }
                        ?: "לא ניתן להמשיך את הבקשה במצבה הנוכחי"
            )
        }
    }
}
}
