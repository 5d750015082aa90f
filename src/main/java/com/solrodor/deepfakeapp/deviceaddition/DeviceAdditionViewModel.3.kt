package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.ChangeDeviceOperationRouteRequest
import com.solrodor.deepfakeapp.network.RetrofitClient
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "DEVICE_ADDITION"
    }

    private val appContext = application.applicationContext
    private val api: ApiService = RetrofitClient.getService(appContext)
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    /**
     * Switches the in-progress device operation to another route. With no open request it only
     * opens the chosen route locally; with an open request it asks the server to cancel it and
     * re-opens the screen on the new route.
     */
    private fun changeActiveRoute(
        targetAction: String,
        replacementOldDeviceAvailable: Boolean?
    ) {
        // Normalized with Locale.US so case conversion does not depend on the device locale; "
        // replace_existing_device " becomes "REPLACE_EXISTING_DEVICE".
        val normalizedTarget = targetAction.trim().uppercase(Locale.US)
        // Route changes are refused while a re-enrollment lock is stored, or while a re-enrollment
        // workflow already holds a request id, so an unfinished re-enrollment cannot be abandoned
        // from here.
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || (isReenrollmentWorkflow(_uiState.value) && !_uiState.value.requestId.isNullOrBlank())) {
            updateError("לא ניתן לשנות את מסלול הפעולה כל עוד ההפעלה מחדש של המכשיר לא הושלמה.")
            return
        }
        if (normalizedTarget != "ADD_ADDITIONAL_DEVICE" && normalizedTarget != "REPLACE_EXISTING_DEVICE" && normalizedTarget != "REENROLL_EXISTING_DEVICE") {
            updateError("מסלול הפעולה שנבחר אינו תקין.")
            return
        }
        // Replacement needs an explicit yes or no about the old phone; null means the user has not
        // answered, and other routes ignore this value.
        if (normalizedTarget == "REPLACE_EXISTING_DEVICE" && replacementOldDeviceAvailable == null) {
            updateError("יש לציין אם הטלפון הישן זמין לאישור ההחלפה.")
            return
        }

        val current = _uiState.value
        val requestId = current.requestId?.trim().orEmpty()
        val requestToken = current.requestToken?.trim().orEmpty()
        val deviceId = current.deviceId?.trim().orEmpty()
        // Any workflow that is not a replacement, including re-enrollment, is reported to the
        // server as a device addition, and the token is sent in the matching token field.
        val currentWorkflowType = if (isReplacementWorkflow(current)) "DEVICE_REPLACEMENT" else "DEVICE_ADDITION"

        // Without a request id nothing exists on the server to cancel, so no network call is made.
        if (requestId.isBlank()) {
            if (normalizedTarget == "ADD_ADDITIONAL_DEVICE") {
                selectAction("ADD_ADDITIONAL_DEVICE")
            } else if (normalizedTarget == "REENROLL_EXISTING_DEVICE") {
                loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
            } else {
                loadReplacementDevices(
                    presetOldDeviceAvailable = replacementOldDeviceAvailable,
                    selectedAction = "REPLACE_EXISTING_DEVICE"
                )
            }
            return
        }

        // Token and device id are checked only after the blank-request case, because that case
        // does not need them.
        if (requestToken.isBlank() || deviceId.isBlank()) {
            updateError("חסרים פרטים לשינוי המסלול. יש להתחבר מחדש.")
            return
        }

        viewModelScope.launch {
            // Polling and finalization are cancelled first so that neither can act on the request
            // being replaced.
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    isLoading = true,
                    trustedDeviceLoading = false,
                    isVerifyingDestination = false,
                    successMessage = "משנה את מסלול הפעולה ומבטל את הבקשה הקודמת.",
                    errorMessage = null
                )
            }
            try {
                val response = api.changeDeviceOperationRoute(
                    ChangeDeviceOperationRouteRequest(
                        request_type = currentWorkflowType,
                        request_id = requestId,
                        device_id = deviceId,
                        target_action = normalizedTarget,
                        replacement_old_device_available = if (normalizedTarget == "REPLACE_EXISTING_DEVICE") replacementOldDeviceAvailable else null,
                        addition_request_token = if (currentWorkflowType == "DEVICE_ADDITION") requestToken else null,
                        replacement_request_token = if (currentWorkflowType == "DEVICE_REPLACEMENT") requestToken else null
                    )
                )
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "לא ניתן לשנות את מסלול הפעולה."))
                }
                val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה בשינוי המסלול.")
                if (!body.success) {
                    throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לשנות את מסלול הפעולה.")
                }
                // The server says the chosen route is already the active one, so the existing
                // request is kept and polling for approval resumes.
                if (body.unchanged) {
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isVerifyingDestination = false,
                            isWaitingForApproval = true,
                            errorMessage = null,
                            successMessage = body.message?.takeIf { msg -> msg.isNotBlank() } ?: "המסלול שנבחר כבר פעיל."
                        )
                    }
                    startStatusPolling()
                    return@launch
                }

                // A changed route must come with a new device action token; without it the new
                // route cannot be opened, so the change is treated as failed.
                val refreshedToken = body.device_action_token?.trim().orEmpty()
                if (refreshedToken.isBlank()) {
                    throw Exception("השרת לא החזיר אישור חדש לפתיחת המסלול שנבחר.")
                }
                // Stored request data and pending phone verification state belong to the cancelled
                // request and are cleared before the new state is built.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    "device_operation_route_changed"
                )
                // Fallback context used when none was stored. Its blank fields and zero expiry
                // serve only as placeholders until the refreshed token and message are copied in.
                val safeContext = current.entryContext ?: DeviceAdditionEntryContext(
                    message = "",
                    userId = "",
                    role = "",
                    accountId = "",
                    deviceActionToken = "",
                    deviceActionTokenExpiresInSeconds = 0,
                    actions = defaultActions(),
                    hasProtection = true
                )
                val refreshedContext = safeContext.copy(
                    message = body.message.orEmpty(),
                    deviceActionToken = refreshedToken,
                    deviceActionTokenExpiresInSeconds = body.device_action_token_expires_in_seconds ?: 0,
                    actions = safeContext.actions.ifEmpty { defaultActions() }
                )
                // The whole state is replaced rather than copied, so fields from the old request
                // such as requestId do not carry over to the new route.
                _uiState.value = DeviceAdditionUiState(
                    isLoading = false,
                    message = body.message,
                    successMessage = body.message,
                    isVerifyingDestination = false,
                    isWaitingForApproval = false,
                    entryContext = refreshedContext,
                    selectedActionCode = normalizedTarget,
                    workflowType = when (normalizedTarget) {
                        "REPLACE_EXISTING_DEVICE" -> "REPLACEMENT"
                        "REENROLL_EXISTING_DEVICE" -> "REENROLLMENT"
                        else -> "ADDITION"
                    },
                    replacementOldDeviceAvailable = if (normalizedTarget == "REPLACE_EXISTING_DEVICE") replacementOldDeviceAvailable else null,
                    replacementDeviceLoadStatus = if (normalizedTarget == "REPLACE_EXISTING_DEVICE" || normalizedTarget == "REENROLL_EXISTING_DEVICE") DeviceReplacementStep.LOADING_ACTIVE_DEVICES else DeviceReplacementStep.NONE,
                    stage = when (normalizedTarget) {
                        "ADD_ADDITIONAL_DEVICE" -> DeviceAdditionStage.DETAILS
                        else -> DeviceAdditionStage.ACTION_SELECTION
                    }
                )
                // Replacement and re-enrollment begin in the loading-devices step, so the device
                // list is fetched right after the state is reset.
                if (normalizedTarget == "REPLACE_EXISTING_DEVICE") {
                    loadReplacementDevices(
                        presetOldDeviceAvailable = replacementOldDeviceAvailable,
                        selectedAction = "REPLACE_EXISTING_DEVICE"
                    )
                } else if (normalizedTarget == "REENROLL_EXISTING_DEVICE") {
                    loadReplacementDevices(selectedAction = "REENROLL_EXISTING_DEVICE")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Device operation route change failed", e)
                _uiState.update {
                    it.copy(
                        isLoading = false,
                        trustedDeviceLoading = false,
                        isVerifyingDestination = false,
                        successMessage = null,
                        errorMessage = e.message ?: "לא ניתן לשנות את מסלול הפעולה."
                    )
                }
            }
        }
    }
}
