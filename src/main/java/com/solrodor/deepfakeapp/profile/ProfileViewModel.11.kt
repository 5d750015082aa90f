package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds profile UI state and runs the phone-binding transfer path used when the source device is
 * unavailable.
 */
class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val profileRepository = ProfileRepository()

    private val _uiState = MutableStateFlow(ProfileUiState())

    fun continuePhoneBindingTransferWithoutSourceDevice(requestId: String, password: String) {
        val cleanRequestId = requestId.trim()
        val targetDeviceId = currentDeviceId()
        val pendingItem = _uiState.value.pendingPhoneBindings.firstOrNull { it.requestId == cleanRequestId }

        // The request is looked up by the trimmed ID, so surrounding whitespace in the input still
        // finds the pending item.
        if (cleanRequestId.isBlank() || pendingItem == null) {
            updatePhoneBindingError("בקשת העברת המספר לא נמצאה")
            return
        }

        // This path is allowed only for a transfer whose target is this device; a bind request or
        // a call from the source phone is refused.
        if (!pendingItem.isTransfer() || !pendingItem.isTargetDevice(targetDeviceId)) {
            updatePhoneBindingError("המסלול החלופי חייב להתבצע מהטלפון שאליו מעבירים את המספר")
            return
        }

        // Status is uppercased with Locale.US so a lowercase server value still matches, and a
        // default locale with different casing rules cannot change the comparison.
        val currentStatusRaw = pendingItem.status.uppercase(Locale.US)
        val allowByStatus = currentStatusRaw == "TRANSFER_REQUIRED" && pendingItem.canUseSourceDeviceUnavailable

        if (!allowByStatus) {
            updatePhoneBindingError("הבקשה אינה בשלב המתאים למסלול ללא גישה לטלפון הקודם")
            return
        }

        if (password.isBlank()) {
            updatePhoneBindingError("יש להזין את סיסמת החשבון")
            return
        }

        // Every check above returns before this launch, so a missing request, wrong device, wrong
        // status or blank password never reaches the server and only sets an error.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    phoneBindingFlow = it.phoneBindingFlow.fromPendingRequest(pendingItem).copy(isLoading = true, isCompleted = false, message = "מאמת את החשבון", errorMessage = null)
                )
            }

            try {
                val unavailableResponse = profileRepository.usePhoneBindingTransferSourceUnavailable(
                    cleanRequestId,
                    targetDeviceId,
                    password
                )

                if (!unavailableResponse.isSuccessful) {
                    throw Exception(responseErrorMessage(unavailableResponse, "אימות החשבון למסלול החלופי נכשל"))
                }

                val body = unavailableResponse.body() ?: throw Exception("השרת החזיר תשובה ריקה לאחר אימות החשבון")
                if (!body.success) throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "אימות החשבון למסלול החלופי נכשל")

                // An empty or whitespace-only signature payload is treated as missing, because the
                // final confirmation on the new phone needs a challenge to sign.
                val signaturePayload = body.signature_payload.orEmpty().trim()
                if (signaturePayload.isBlank()) throw Exception("תשובת השרת חסרה אתגר חתימה סופי")

                // Blank or null server fields fall back to the pending item or to fixed defaults,
                // so the flow state never loses the request ID, phone number or device details.
                _uiState.update {
                    it.copy(
                        phoneBindingFlow = it.phoneBindingFlow.copy(
                            requestId = body.request_id?.takeIf { value -> value.isNotBlank() } ?: cleanRequestId,
                            actionType = body.action_type?.takeIf { value -> value.isNotBlank() } ?: "TRANSFER",
                            targetDeviceId = targetDeviceId,
                            phoneNumber = normalizePhoneForServer(body.phone_number ?: pendingItem.phoneNumber),
                            status = body.status ?: "FINAL_DEVICE_CONFIRMATION_PENDING",
                            nextStep = body.next_step,
                            targetDeviceDescription = body.target_device_description ?: pendingItem.targetDeviceDescription,
                            sourceDeviceId = body.source_device_id ?: pendingItem.sourceDeviceId,
                            sourceDeviceDescription = body.source_device_description ?: pendingItem.sourceDeviceDescription,
                            otpDevOnly = null,
                            phoneVerified = true,
                            origin = "CURRENT_SESSION",
                            signaturePayload = signaturePayload,
                            waitingTransfer = false,
                            isTransferSourceUnavailableContinuationAvailable = false,
                            isSourceDeviceUnavailableMode = true,
                            isLoading = false,
                            isCompleted = false,
                            message = body.message?.takeIf { value -> value.isNotBlank() } ?: "החשבון אומת. נדרש אישור סופי בטלפון החדש",
                            errorMessage = null
                        )
                    )
                }

                // Refresh the phone list without a loading indicator or restarting status polling
                loadMyPhonesInternal(showLoading = false, restartStatusPolling = false)

            } catch (error: Exception) {
                // Every failure above, HTTP error, empty body, unsuccessful body or missing
                // payload, is thrown as an Exception and shown here as one binding error.
                updatePhoneBindingError(error.message ?: "אימות החשבון למסלול החלופי נכשל")
            }
        }
    }

}
