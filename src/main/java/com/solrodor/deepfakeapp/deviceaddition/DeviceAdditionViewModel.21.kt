package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceReplacementStatusRequest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(
    application: Application,
    private val api: ApiService
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    /**
     * One counter is shared by the addition and replacement polls. A success in either resets it,
     * and a failure in either adds to it.
     */
    private var consecutivePollingFailures = 0

    private suspend fun refreshDeviceAdditionStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        // If any of the three values is null, empty or whitespace, this returns false without
        // calling the server. The trimmed values are the ones sent.
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) return false
        if (showBusy) {
            _uiState.update { it.copy(isStatusLoading = true, statusMessage = "בודק את מצב בקשת הוספת המכשיר.", errorMessage = null) }
        }
        return try {
            val response = api.getDeviceAdditionStatus(requestId, deviceId, requestToken)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "לא ניתן לבדוק את מצב בקשת הוספת המכשיר."))
            }
            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת מצב הבקשה.")
            if (!body.success) {
                // A blank server message falls back to the generic text, so the user never sees an
                // empty error.
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב בקשת הוספת המכשיר.")
            }
            // Reset only after both the HTTP status and the body's own success flag pass.
            consecutivePollingFailures = 0
            applyStatus(body)
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so that coroutine cancellation stops the poll
            // instead of being counted as a polling failure.
            throw e
        } catch (e: Exception) {
            Log.e("DEVICE_ADDITION", "Device addition status refresh failed", e)
            consecutivePollingFailures += 1
            // Background polls only surface an error after three failures in a row.
            val shouldShowError = showBusy || consecutivePollingFailures >= 3
            _uiState.update {
                it.copy(
                    isStatusLoading = false,
                    isStatusRetrying = !shouldShowError,
                    errorMessage = if (shouldShowError) e.message ?: "לא ניתן לבדוק את מצב בקשת הוספת המכשיר." else it.errorMessage
                )
            }
            // Returns true while a failure is still hidden as a retry, and false once the error is
            // shown. For example, background failures one and two return true, and the third
            // returns false.
            !shouldShowError
        }
    }

    private suspend fun refreshDeviceReplacementStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        if (requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank()) return false
        if (showBusy) {
            _uiState.update { it.copy(isStatusLoading = true, statusMessage = "בודק את מצב בקשת החלפת המכשיר.", errorMessage = null) }
        }
        return try {
            val response = api.getDeviceReplacementStatus(
                DeviceReplacementStatusRequest(
                    requestId = requestId,
                    requestToken = requestToken,
                    deviceId = deviceId
                )
            )
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "לא ניתן לבדוק את מצב בקשת החלפת המכשיר."))
            }
            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת מצב ההחלפה.")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב בקשת החלפת המכשיר.")
            }
            consecutivePollingFailures = 0
            applyReplacementStatus(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DEVICE_ADDITION", "Device replacement status refresh failed", e)
            consecutivePollingFailures += 1
            // Same rule as addition polling: a busy refresh fails at once, and a background poll
            // fails only on the third failure in a row.
            val shouldShowError = showBusy || consecutivePollingFailures >= 3
            _uiState.update {
                it.copy(
                    isStatusLoading = false,
                    isStatusRetrying = !shouldShowError,
                    errorMessage = if (shouldShowError) e.message ?: "לא ניתן לבדוק את מצב בקשת החלפת המכשיר." else it.errorMessage
                )
            }
            !shouldShowError
        }
    }
}
