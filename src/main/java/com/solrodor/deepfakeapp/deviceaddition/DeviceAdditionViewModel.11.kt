package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.CriticalPermissionManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceReenrollmentEmailAuthorizationRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val api: ApiService = RetrofitClient.api
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    private var pollingJob: Job? = null

    /**
     * Needs both a request id and a device id from the current state; blank or whitespace-only
     * values count as missing and stop here without any network call.
     */
    private fun requestDeviceReenrollmentEmailAuthorization() {
        val state = _uiState.value
        val requestId = state.requestId.orEmpty().trim()
        val deviceId = state.deviceId.orEmpty().trim()

        if (requestId.isBlank() || deviceId.isBlank()) {
            updateError("בקשת ההפעלה מחדש אינה זמינה. יש להתחיל את התהליך מחדש.")
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = "שולח מחדש את מייל האימות להפעלה מחדש.",
                    errorMessage = null,
                    canResend = false
                )
            }

            try {
                // A key pair is created only if none exists, and its public key is sent so the
                // server can bind the re-enrolled device to this key and Android ID.
                CryptoManager.generateKeyPairIfNeeded()
                val newPublicKey = CryptoManager.getPublicKey()
                val identity = DeviceIdentityProvider.getDeviceIdentity(
                    appContext,
                    null
                )

                val response = api.requestDeviceReenrollmentEmailAuthorization(
                    DeviceReenrollmentEmailAuthorizationRequest(
                        requestId = requestId,
                        userId = deviceId,
                        newPublicKey = newPublicKey,
                        newDeviceAndroidId = identity.androidId
                    )
                )

                // An HTTP error, a missing body and success=false all go through the same catch
                // path, so the user sees one kind of failure.
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשלוח כרגע את מייל האימות."))
                }

                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בשליחת מייל האימות.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשלוח כרגע את מייל האימות.")
                }

                _uiState.update {
                    it.copy(
                        isLoading = false,
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        statusMessage = body.message?.takeIf { message -> message.isNotBlank() } ?: "נשלח מייל לאימות ההפעלה מחדש.",
                        canResend = true,
                        isReenrollment = true,
                        isPolling = true,
                        errorMessage = null
                    )
                }

                startStatusPolling()
            } catch (e: Exception) {
                Log.e("DEVICE_ADDITION", "Device reenrollment email request failed", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        statusMessage = null,
                        errorMessage = e.message ?: "לא ניתן לשלוח כרגע את מייל האימות.",
                        canResend = true,
                        isReenrollment = true,
                        isPolling = true
                    )
                }
                startStatusPolling()
            }
        }
    }

    /**
     * Polling restarts only when refreshStatusInternal reports that the status changed.
     */
    fun refreshStatus() {
        viewModelScope.launch {
            val updated = refreshStatusInternal(showBusy = true)
            if (updated) {
                startStatusPolling()
            }
        }
    }

    /**
     * Only acts while the gate flag is set, so a stray call after finalization has resumed does
     * nothing. If permissions are still missing, the gate stays up and polling stays off.
     */
    fun continueFinalizationAfterPermissions() {
        val currentState = _uiState.value

        if (!currentState.finalizationPermissionGateRequired) {
            return
        }

        if (!CriticalPermissionManager.allCriticalRequirementsGranted(appContext)) {
            _uiState.update {
                it.copy(
                    isLoading = false,
                    isPolling = false,
                    statusMessage = "יש להשלים את כל הרשאות האבטחה הקריטיות לפני הפעלת הטלפון החדש.",
                    errorMessage = null,
                    finalizationPermissionGateRequired = true
                )
            }
            return
        }

        // The flag is cleared before retryFinalization so that a second call arriving meanwhile
        // returns early instead of starting finalization twice.
        _uiState.update {
            it.copy(
                statusMessage = "ההרשאות הושלמו. ממשיך להפעלה המאובטחת של הטלפון החדש.",
                errorMessage = null,
                finalizationPermissionGateRequired = false
            )
        }

        retryFinalization()
    }

    /**
     * Returns true when the caller must stop and wait for permissions, false when all critical
     * requirements are already granted and finalization can go ahead. While blocked, polling is
     * cancelled so a status refresh cannot push the flow past the permission gate.
     */
    private fun requireCriticalPermissionsBeforeFinalization(
        isReplacement: Boolean
    ): Boolean {
        if (CriticalPermissionManager.allCriticalRequirementsGranted(appContext)) {
            return false
        }

        pollingJob?.cancel()

        _uiState.update {
            it.copy(
                stage = DeviceAdditionStage.FINALIZING,
                replacementStep = if (isReplacement) {
                    DeviceReplacementStep.FINALIZING
                } else {
                    it.replacementStep
                },
                statusMessage = "לפני הפעלת הטלפון החדש יש להשלים את הרשאות האבטחה הנדרשות באפליקציית וריפרו",
                errorMessage = null,
                isLoading = false,
                isPolling = false,
                finalizationPermissionGateRequired = true
            )
        }

        return true
    }

}
