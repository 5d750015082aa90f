package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    fun refreshPhoneBindingStatus(requestId: String?) {
        // A blank argument falls back to the request id already held in the flow state; if both
        // are blank, the refresh stops with an error.
        val cleanRequestId = requestId?.trim()?.takeIf { it.isNotBlank() }
            ?: _uiState.value.phoneBindingFlow.requestId?.trim().orEmpty()
        if (cleanRequestId.isBlank()) {
            updatePhoneBindingError("בקשת הוספת המספר אינה זמינה")
            return
        }
        viewModelScope.launch {
            refreshPhoneBindingStatusInternal(cleanRequestId, showBusy = true)
        }
    }

    // Returns true while the request has not reached a terminal status; false on terminal status or failure.
    private suspend fun refreshPhoneBindingStatusInternal(
        requestId: String,
        showBusy: Boolean
    ): Boolean {
        val fallbackError = "בדיקת מצב הוספת המספר נכשלה"
        // The device id stored in the flow wins; currentDeviceId() is used only when that one is
        // null or blank.
        val deviceId = _uiState.value.phoneBindingFlow.deviceId?.trim()?.takeIf { it.isNotBlank() } ?: currentDeviceId()
        if (deviceId.isBlank()) {
            if (showBusy) updatePhoneBindingError("לא ניתן לזהות את המכשיר הנוכחי")
            return false
        }
        if (showBusy) {
            _uiState.update { state ->
                state.copy(
                    phoneBindingFlow = state.phoneBindingFlow.copy(
                        isBusy = true,
                        error = null
                    )
                )
            }
        }
        return try {
            val response = profileRepository.getPhoneBindingStatus(requestId, deviceId)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, fallbackError))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור מצב הבקשה")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: fallbackError)
            }

            // Read before applyPhoneBindingStatus overwrites the flow state, so the new status can
            // be compared with the one shown so far; both sides are upper-cased with Locale.US so
            // case alone never counts as a change.
            val previousStatus = _uiState.value.phoneBindingFlow.status.orEmpty().uppercase(Locale.US)
            applyPhoneBindingStatus(body)
            val status = body.status.orEmpty().uppercase(Locale.US)
            val statusChanged = status != previousStatus
            val isTerminal = status in TERMINAL_PHONE_BINDING_STATUSES
            // These statuses trigger a phone list reload only on the poll where they first appear,
            // not on every repeated poll.
            val needsMyPhonesRefresh = statusChanged && status in setOf(
                "EMAIL_CONFIRMATION_PENDING",
                "TRANSFER_REQUIRED",
                "FINAL_DEVICE_CONFIRMATION_PENDING"
            )
            if (needsMyPhonesRefresh) {
                // restartStatusPolling is false here because this runs from inside a status check.
                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            }

            if (isTerminal) {
                clearPendingPhoneBindingFlashCallState(
                    requestId = requestId,
                    reason = "status_${status}"
                )
                // Among terminal statuses, only COMPLETED reloads the phone list.
                when (status) {
                    "COMPLETED" -> {
                        loadMyPhonesInternal(showLoading = false)
                    }
                }
            }

            // True means keep polling: the request is still in progress.
            !isTerminal
        } catch (error: Exception) {
            // A user-started refresh shows the error. A background poll only logs it and clears
            // isChecking, so it fails without surfacing a message.
            if (showBusy) {
                updatePhoneBindingError(error.message ?: fallbackError)
            } else {
                Log.w("ProfileViewModel", "Phone binding status polling failed request=$requestId: ${error.message}")
                _uiState.update { state ->
                    state.copy(
                        phoneBindingFlow = state.phoneBindingFlow.copy(
                            isChecking = false
                        )
                    )
                }
            }
            false
        }
    }

}
