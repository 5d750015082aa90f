package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application
) : AndroidViewModel(application) {

    private lateinit var profileRepository: ProfileRepository
    private lateinit var _uiState: MutableStateFlow<ProfileUiState>

    private var phoneBindingStatusPollingJob: Job? = null

    fun cancelPhoneBinding(
        requestId: String?,
        onSuccess: ((String) -> Unit)? = null
    ) {
        val currentState = _uiState.value
        // An explicit request id wins; a null or blank argument falls back to the id of the
        // binding flow on screen. Both paths are trimmed, so the result may still be empty.
        val normalizedRequestId = requestId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentState.phoneBindingFlow.requestId
                .orEmpty()
                .trim()

        // The device id is taken first from the matching pending binding, then from the current
        // flow only if its request id matches, and last from this device. A blank candidate falls
        // through to the next one.
        val resolvedDeviceId = currentState.pendingPhoneBindings
            .firstOrNull { binding ->
                binding.requestId == normalizedRequestId
            }
            ?.deviceId
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: currentState.phoneBindingFlow
                .takeIf { flow ->
                    flow.requestId?.trim() == normalizedRequestId
                }
                ?.deviceId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: currentDeviceId()

        // A blank request id or device id can't address a request on the server, so only an error
        // is shown and nothing is launched.
        if (normalizedRequestId.isBlank() || resolvedDeviceId.isBlank()) {
            updatePhoneBindingError(
                "בקשת הוספת המספר אינה זמינה למחיקה"
            )
            return
        }

        // Stops status polling before the cancel request goes out, so a poll result that arrives
        // meanwhile can't overwrite the cancelling state.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null

        viewModelScope.launch {
            try {
                _uiState.update { current ->
                    current.copy(
                        phoneBindingFlow = current.phoneBindingFlow.copy(
                            isCancelling = true,
                            isSubmitting = false,
                            statusMessage = "מוחק את בקשת הוספת המספר",
                            errorMessage = null
                        )
                    )
                }

                val response = profileRepository.cancelPhoneBinding(
                    requestId = normalizedRequestId,
                    deviceId = resolvedDeviceId,
                    reason = "CANCELLED_BY_USER"
                )

                // An HTTP failure, an empty body and a body with success = false all end in the
                // same thrown message, which the catch block shows to the user.
                if (!response.isSuccessful) {
                    throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )
                }

                val body = response.body()
                    ?: throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )

                if (!body.success) {
                    throw Exception(
                        "לא ניתן למחוק את הבקשה. נסה שוב"
                    )
                }

                clearPendingPhoneBindingFlashCallState(
                    requestId = normalizedRequestId,
                    reason = "cancelled"
                )

                // Polling is cancelled again because a poll started while the request was in
                // flight would otherwise keep running for a request that no longer exists.
                phoneBindingStatusPollingJob?.cancel()
                phoneBindingStatusPollingJob = null

                // The on-screen flow is reset only when it belongs to the cancelled request.
                // Another request's flow is kept, but the cancelled entry always leaves the
                // pending list.
                _uiState.update { current ->
                    val cancelledCurrentFlow =
                        current.phoneBindingFlow.requestId
                            ?.trim() == normalizedRequestId

                    val pendingWithoutCancelledBinding =
                        current.pendingPhoneBindings.filterNot { binding ->
                            binding.requestId == normalizedRequestId
                        }

                    current.copy(
                        pendingPhoneBindings = pendingWithoutCancelledBinding,
                        phoneBindingFlow = if (cancelledCurrentFlow) {
                            PhoneBindingFlowUiState()
                        } else {
                            current.phoneBindingFlow
                        },
                        phoneBindingStatusMessage = "הבקשה נמחקה"
                    )
                }

                onSuccess?.invoke(normalizedRequestId)

                // Reloads without the loading indicator, so the list refreshes quietly behind the
                // confirmation message.
                loadMyPhonesInternal(
                    includeLoading = false
                )
            } catch (throwable: Exception) {
                updatePhoneBindingError(
                    throwable.message ?: "לא ניתן למחוק את הבקשה. נסה שוב"
                )
            }
        }
    }

    fun removePhoneBinding(
        bindingId: String,
        phoneNumber: String
    ) {
        performPhoneBindingManagementAction(
            bindingId = bindingId,
            phoneNumber = phoneNumber,
            action = "PHONE_BINDING_REMOVE_V2",
            isDefault = false,
            loadingMessage = "מסיר את מספר הטלפון מהמכשיר",
            failureMessage = "הסרת מספר הטלפון נכשלה"
        ) { id, contextId, deviceId ->
            val response = profileRepository.removePhoneBinding(
                bindingId.trim(),
                id,
                contextId,
                deviceId,
                "REMOVED_BY_USER"
            )
            val fallbackMessage = "הסרת מספר הטלפון נכשלה"
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackMessage))
            }
            // On success the server's non-blank message is returned for display. Otherwise a local
            // confirmation is used.
            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בעת הסרת המספר")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackMessage)
            }
            body.message?.takeIf { it.isNotBlank() } ?: "מספר הטלפון הוסר מהמכשיר"
        }
    }
}
