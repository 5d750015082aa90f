package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val profileRepository = ProfileRepository()
    private val _uiState = MutableStateFlow(ProfileUiState())

    fun acknowledgePhoneBindingActionNotification(requestId: String) {
        val normalizedRequestId = requestId.trim()
        val currentDeviceId = currentDeviceId()
        val request = _uiState.value.pendingPhoneBindings
            .firstOrNull { it.requestId == normalizedRequestId }
        // Acts only on a known pending request that targets this device and still needs action;
        // anything else returns with no network call, so a stale or duplicate tap is ignored.
        if (
            normalizedRequestId.isBlank() ||
            currentDeviceId.isBlank() ||
            request?.isTargetDevice(currentDeviceId) != true ||
            request.status.uppercase(Locale.US) != "ACTION_REQUIRED"
        ) {
            return
        }
        viewModelScope.launch {
            try {
                val response = profileRepository.acknowledgePhoneBindingActionNotification(
                    requestId = normalizedRequestId,
                    targetDeviceId = currentDeviceId
                )
                // A non-2xx reply is only logged; state is left as is, so the request stays
                // pending and can be acknowledged again.
                if (!response.isSuccessful) {
                    Log.w(
                        "ProfileViewModel",
                        "Phone-binding notification ACK failed request=$normalizedRequestId code=${response.code()}"
                    )
                    return@launch
                }
                // Reloads phones without a spinner or restarting status polling, so the
                // acknowledged request is refreshed in place.
                loadMyPhonesInternal(
                    showLoading = false,
                    restartStatusPolling = false
                )
            } catch (error: Exception) {
                Log.w(
                    "ProfileViewModel",
                    "Phone-binding notification ACK exception request=$normalizedRequestId: ${error.message}"
                )
            }
        }
    }

    fun approvePhoneBindingTransferFromSource(requestId: String) {
        decidePhoneBindingTransferFromSource(
            requestId = requestId,
            approve = true
        )
    }

    fun rejectPhoneBindingTransferFromSource(requestId: String) {
        decidePhoneBindingTransferFromSource(
            requestId = requestId,
            approve = false
        )
    }

}
