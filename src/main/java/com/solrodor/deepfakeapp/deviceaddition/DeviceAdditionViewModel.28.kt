package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    private val appContext = application.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    /**
     * Resumes a reenrollment the device is locked into, rebuilding UI state and persisted state
     * from only the request id. A blank id does nothing, and the device is not marked locked.
     */
    private fun restoreLockedReenrollmentRequest(requestId: String) {
        val normalizedRequestId = requestId.trim()
        if (normalizedRequestId.isBlank()) return

        RestoreReenrollmentManager.markDeviceReenrollmentLocked(
            context = appContext,
            requestId = normalizedRequestId
        )

        // Any running poll or finalization belongs to the previous flow. They are cancelled before
        // the state is replaced so they cannot write stale results over it.
        pollingJob?.cancel()
        finalizationJob?.cancel()
        clearFlashCallWindow()

        val defaultEntryContext = DeviceAdditionEntryContext(
            message = "ממשיכים בקשת הפעלה מחדש פעילה.",
            fullName = "",
            email = "",
            selectedMethodLabel = "",
            selectedMethodDescription = "",
            activeSessionsCount = 0,
            availableActions = listOf(
                DeviceActionOptionDto(
                    actionType = "REENROLL_EXISTING_DEVICE",
                    label = "הפעלה מחדש של הטלפון הקיים"
                )
            ),
            replacementRequired = true,
            recommendedAction = "REENROLL_EXISTING_DEVICE",
            serverReplacementEligible = true
        )

        // The UI shows the email-authorization stage at once, with loading on, before key
        // generation and identity lookup finish in the coroutine.
        _uiState.value = DeviceAdditionUiState(
            entryContext = defaultEntryContext,
            stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
            deviceAdditionAction = "REENROLL_EXISTING_DEVICE",
            deviceRequestType = "REENROLLMENT",
            replacementRequired = true,
            replacementStage = DeviceReplacementStep.STARTING,
            deviceAdditionRequestId = normalizedRequestId,
            replacementObservingRemoteStatus = true,
            replacementCannotProceedFromThisDevice = false,
            replacementTerminalOutcomeConfirmed = false,
            localProgressMessage = "משחזר את בקשת ההפעלה מחדש המאובטחת.",
            loading = true,
            replacementRequestReadyForEmail = true
        )

        viewModelScope.launch {
            try {
                CryptoManager.generateKeyPairIfNeeded()
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
                // Only the workflow type, request id and device id matter here;
                // readPersistedRequest accepts a REENROLLMENT record with the other fields empty.
                val persistedRequest = PersistedDeviceAdditionRequest(
                    workflowType = "REENROLLMENT",
                    requestId = normalizedRequestId,
                    requestToken = "",
                    deviceId = identity.deviceId,
                    deviceDescription = "",
                    phoneNumber = "",
                    userId = "",
                    fullName = "",
                    email = "",
                    rememberMe = true,
                    requestExpiresAt = "",
                    requestExpiresAtMs = 0L,
                    sourceDeviceId = "",
                    sourceDeviceExternalId = "",
                    sourceDeviceDescription = "",
                    oldDeviceAvailable = null,
                    replacementReason = "",
                    replacementReasonDetails = ""
                )
                persistRequest(persistedRequest)
                _uiState.update {
                    it.copy(
                        deviceId = identity.deviceId,
                        loading = false,
                        errorMessage = null
                    )
                }
                // Polling starts only when the first status refresh reports that it started
                // automatically.
                val autoStarted = refreshDeviceReenrollmentStatusInternal(showBusy = false)
                if (autoStarted) {
                    startStatusPolling()
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                Log.e("DEVICE_ADDITION", "Locked device reenrollment restore failed", error)
                // On failure the stage stays on reenrollment rather than resetting, so the locked
                // device is not offered another path. Observing is turned off because nothing is
                // polling.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        deviceAdditionAction = "REENROLL_EXISTING_DEVICE",
                        deviceRequestType = "REENROLLMENT",
                        replacementRequired = true,
                        replacementStage = DeviceReplacementStep.STARTING,
                        errorMessage = error.message ?: "לא ניתן לשחזר כרגע את בקשת ההפעלה מחדש. המכשיר נשאר נעול.",
                        replacementCannotProceedFromThisDevice = false,
                        replacementObservingRemoteStatus = false,
                        replacementTerminalOutcomeConfirmed = false,
                        finalizationInProgress = false,
                        localProgressMessage = null,
                        loading = false
                    )
                }
            }
        }
    }
    /**
     * Overwrites all persisted request state: clear() drops keys from any earlier workflow, so
     * stale source-device or token fields never leak into the new request. apply() writes
     * asynchronously, so a crash right after may lose the write.
     */
    private fun persistRequest(request: PersistedDeviceAdditionRequest) {
        prefs.edit()
            .clear()
            .putString("workflow_type", request.workflowType)
            .putString("request_id", request.requestId)
            .putString("request_token", request.requestToken)
            .putString("device_id", request.deviceId)
            .putString("device_description", request.deviceDescription)
            .putString("phone_number", request.phoneNumber)
            .putString("user_id", request.userId)
            .putString("full_name", request.fullName)
            .putString("email", request.email)
            .putBoolean("remember_me", request.rememberMe)
            .putString("request_expires_at", request.requestExpiresAt)
            .putLong("request_expires_at_ms", request.requestExpiresAtMs)
            .putString("source_device_id", request.sourceDeviceId)
            .putString("source_device_external_id", request.sourceDeviceExternalId)
            .putString("source_device_description", request.sourceDeviceDescription)
            .putBoolean("old_device_available", request.oldDeviceAvailable ?: false)
            .putBoolean("has_old_device_availability", request.oldDeviceAvailable != null)
            .putString("replacement_reason", request.replacementReason)
            .putString("replacement_reason_details", request.replacementReasonDetails)
            .apply()
    }

    private fun readPersistedRequest(): PersistedDeviceAdditionRequest? {
        // An unknown or missing workflow type falls back to ADDITION, which then requires a phone
        // number to be valid.
        val workflowType = prefs.getString("workflow_type", null)?.trim()?.uppercase(Locale.US)
            ?.takeIf { it == "ADDITION" || it == "REPLACEMENT" || it == "REENROLLMENT" }
            ?: "ADDITION"
        val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
        val requestToken = prefs.getString("request_token", null)?.trim().orEmpty()
        val deviceId = prefs.getString("device_id", null)?.trim().orEmpty()
        val deviceDescription = prefs.getString("device_description", null)?.trim().orEmpty()
        val phoneNumber = normalizePhoneForServer(prefs.getString("phone_number", null))
        val userId = prefs.getString("user_id", null)?.trim().orEmpty()
        val fullName = prefs.getString("full_name", null)?.trim().orEmpty()
        // Email is stored as given but read back trimmed and lowercased, so comparisons against
        // the restored value are case-insensitive.
        val email = prefs.getString("email", null)?.trim()?.lowercase(Locale.US).orEmpty()
        val rememberMe = prefs.getBoolean("remember_me", true)
        val requestExpiresAt = prefs.getString("request_expires_at", null)?.trim().orEmpty()
        val requestExpiresAtMs = prefs.getLong("request_expires_at_ms", 0L)
        val sourceDeviceId = prefs.getString("source_device_id", null)?.trim().orEmpty()
        val sourceDeviceExternalId = prefs.getString("source_device_external_id", null)?.trim().orEmpty()
        val sourceDeviceDescription = prefs.getString("source_device_description", null)?.trim().orEmpty()
        val oldDeviceAvailable = if (prefs.getBoolean("has_old_device_availability", false)) {
            prefs.getBoolean("old_device_available", false)
        } else {
            null
        }
        val replacementReason = prefs.getString("replacement_reason", null)?.trim()?.uppercase(Locale.US).orEmpty()
        val replacementReasonDetails = prefs.getString("replacement_reason_details", null)?.trim().orEmpty()

        // Addition and replacement requests need all four fields and an unexpired deadline. A
        // stored expiry of 0 means the request always counts as expired for those workflows.
        val invalidBase = requestId.isBlank() || requestToken.isBlank() || deviceId.isBlank() || deviceDescription.isBlank()
        // Reenrollment requests carry no token, description or expiry.
        val invalidRequest = if (workflowType == "REENROLLMENT") {
            requestId.isBlank() || deviceId.isBlank()
        } else {
            invalidBase || requestExpiresAtMs <= System.currentTimeMillis()
        }
        // A replacement must also record its source device, whether the old device is available
        // and a reason. A missing availability flag reads back as null and fails this check.
        val invalidReplacement = workflowType == "REPLACEMENT" &&
            (sourceDeviceId.isBlank() || oldDeviceAvailable == null || replacementReason.isBlank())
        val invalidAddition = workflowType == "ADDITION" && phoneNumber.isBlank()
        if (
            invalidRequest ||
            invalidReplacement ||
            invalidAddition
        ) {
            // Invalid state is wiped only when it holds a request id or token, so an empty store
            // is not cleared again on every read. Either way the caller gets null.
            if (requestId.isNotBlank() || requestToken.isNotBlank()) {
                clearPersistedRequest()
            }
            return null
        }
        return PersistedDeviceAdditionRequest(
            workflowType = workflowType,
            requestId = requestId,
            requestToken = requestToken,
            deviceId = deviceId,
            deviceDescription = deviceDescription,
            phoneNumber = phoneNumber,
            userId = userId,
            fullName = fullName,
            email = email,
            rememberMe = rememberMe,
            requestExpiresAt = requestExpiresAt,
            requestExpiresAtMs = requestExpiresAtMs,
            sourceDeviceId = sourceDeviceId,
            sourceDeviceExternalId = sourceDeviceExternalId,
            sourceDeviceDescription = sourceDeviceDescription,
            oldDeviceAvailable = oldDeviceAvailable,
            replacementReason = replacementReason,
            replacementReasonDetails = replacementReasonDetails
        )
    }

    private fun clearPersistedRequest() {
        prefs.edit().clear().apply()
        clearFlashCallWindow()
    }

    private fun updateError(message: String) {
        _uiState.update {
            it.copy(
                loading = false,
                errorMessage = message,
                finalizationInProgress = false,
                localProgressMessage = null
            )
        }
    }

    /**
     * Turns an error response into a DeviceFlowException. Any read or parse failure, or a non-JSON
     * body, yields only the fallback message.
     */
    private fun responseFlowException(response: Response<*>, fallbackMessage: String): DeviceFlowException {
        return try {
            // errorBody().string() consumes the body, so it can be read once per response. Do not
            // call this together with responseErrorMessage on the same response.
            val raw = response.errorBody()?.string()?.takeIf { it.isNotBlank() }
            val json = raw?.let { JSONObject(it) }
            DeviceFlowException(
                message = json?.optString("message")?.trim().orEmpty().ifBlank { fallbackMessage },
                errorCode = json?.optString("code")?.trim().orEmpty().ifBlank { null },
                suggestedAction = json?.optString("suggested_action")?.trim()?.uppercase(Locale.US).orEmpty().ifBlank { null },
                canChangeRoute = json?.optBoolean("can_change_route", false) == true || json?.optString("suggested_action")?.trim().orEmpty().isNotBlank(),
                routeConfirmation = json?.optString("route_confirmation")?.trim().orEmpty().ifBlank { null }
            )
        } catch (_: Exception) {
            DeviceFlowException(message = fallbackMessage)
        }
    }

    /**
     * Same as responseFlowException but returns only the message text, using the fallback when the
     * body is empty, unparsable or has a blank message.
     */
    private fun responseErrorMessage(response: Response<*>, fallbackMessage: String): String {
        return try {
            val raw = response.errorBody()?.string()
            if (raw.isNullOrBlank()) {
                fallbackMessage
            } else {
                JSONObject(raw).optString("message").trim().ifBlank { fallbackMessage }
            }
        } catch (_: Exception) {
            fallbackMessage
        }
    }

}
