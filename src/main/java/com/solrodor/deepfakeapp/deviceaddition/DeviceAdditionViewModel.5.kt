package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.RetrofitClient
import com.solrodor.deepfakeapp.network.StartDeviceReenrollmentRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val TAG = "DEVICE_ADDITION"
    }

    private val appContext = application.applicationContext
    private val api: ApiService = RetrofitClient.api
    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())

    /**
     * Starts re-enrollment of an existing device: validates local state, asks the server to open a
     * request, persists it, posts a notification, then begins status polling. Validation failures
     * set an error and return without launching the coroutine.
     */
    private fun startDeviceReenrollment() {
        val currentState = _uiState.value
        val authorizationContext = currentState.entryContext
        val sourceDeviceId = currentState.selectedSourceDeviceId.orEmpty().trim()
        val sourceDevice = currentState.selectedSourceDevice

        // A missing context or blank device action token ends the flow here, since the server
        // request cannot be authorized without it.
        if (authorizationContext == null || authorizationContext.deviceActionToken.isBlank()) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }
        if (sourceDeviceId.isBlank()) {
            updateError("יש לבחור את הטלפון הקיים שאיפסת או התקנת בו מחדש את וריפרו")
            return
        }

        viewModelScope.launch {
            // Any earlier polling or finalization job is cancelled first so it cannot overwrite
            // the state set for this new request.
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.STARTING,
                    deviceChoiceIntent = "REENROLL_EXISTING_DEVICE",
                    onboardingMode = "REENROLLMENT",
                    replacementStep = DeviceReplacementStep.STARTING,
                    isPollingStatus = false,
                    pendingManualCodeAvailable = false,
                    isReenrollmentFlow = true,
                    isLoading = true,
                    clipboardPrimed = false,
                    noticeMessage = "פותח הפעלה מחדש מאובטחת לטלפון הקיים.",
                    errorMessage = null
                )
            }
            try {
                // The key pair must exist before its public key is read and sent; an existing pair
                // is kept.
                CryptoManager.generateKeyPairIfNeeded()
                val publicKey = CryptoManager.publicKey
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, prefs = null)
                // The chosen device's trimmed description is preferred; a null or blank one falls
                // back to this phone's model.
                val targetDeviceDescription = sourceDevice?.description?.trim()
                    ?.takeIf { it.isNotBlank() }
                    ?: identity.deviceModel
                val response = api.startDeviceReenrollment(
                    StartDeviceReenrollmentRequest(
                        authorization_action_token = authorizationContext.deviceActionToken,
                        device_choice_intent = "REENROLL_EXISTING_DEVICE",
                        target_device_id = sourceDeviceId,
                        replacement_device_id = identity.deviceId,
                        public_key = publicKey,
                        android_id = identity.androidId,
                        device_model = identity.deviceModel,
                        device_description = targetDeviceDescription,
                        sim_hash = identity.simHash
                    )
                )
                // Non-2xx responses, empty bodies and success=false all become exceptions, so the
                // catch block is the single place that resets the UI.
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, fallback = "לא ניתן להתחיל את ההפעלה מחדש."))
                }

                val payload = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בתחילת ההפעלה מחדש.")
                if (!payload.success) {
                    throw Exception(payload.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את ההפעלה מחדש.")
                }

                // Server values win, local values are fallbacks: a blank requested device id
                // becomes this phone's id, a blank database id becomes the selected source id. The
                // client id has no fallback and may stay empty.
                val requestId = payload.request_id.orEmpty().trim()
                val pendingDeviceId = payload.requested_device?.device_id?.trim().orEmpty().ifBlank { identity.deviceId }
                val targetDatabaseId = payload.source_device?.database_id?.trim().orEmpty().ifBlank { sourceDeviceId }
                val targetDeviceClientId = payload.source_device?.device_id?.trim().orEmpty()
                val targetDisplayName = payload.source_device?.description?.trim().orEmpty().ifBlank { targetDeviceDescription }
                val selectedSourcePhone = normalizePhoneForServer(sourceDevice?.primary_phone_number)
                // The request id has no local fallback, so a blank one aborts before anything is
                // persisted or locked.
                if (requestId.isBlank() || pendingDeviceId.isBlank()) {
                    throw Exception("תשובת השרת חסרה פרטים לפתיחת ההפעלה מחדש.")
                }
                // The lock is recorded before the request is persisted and the notification
                // posted, so later steps only run against a locked request id.
                RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, requestId)
                // Arguments are positional; their order must match the
                // PersistedDeviceAdditionRequest constructor. Empty strings, 0L and null leave the
                // fields that only apply to other flows unset.
                persistRequest(
                    PersistedDeviceAdditionRequest(
                        "REENROLLMENT",
                        requestId,
                        "",
                        pendingDeviceId,
                        targetDisplayName,
                        selectedSourcePhone,
                        authorizationContext.userId,
                        authorizationContext.fullName,
                        authorizationContext.email,
                        authorizationContext.rememberMe,
                        "",
                        0L,
                        targetDatabaseId,
                        targetDeviceClientId,
                        targetDisplayName,
                        null,
                        "",
                        ""
                    )
                )
                RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                    context = appContext,
                    requestId = requestId,
                    title = "וריפרו – השלמת ההתקנה",
                    message = "להשלמת ההתקנה נדרשת הפעלה מחדש. לחץ כדי להמשיך.",
                    deepLink = payload.deep_link
                )
                // The session token is cleared because the new request is not authorized until the
                // emailed link is used. The notice prefers the server's message, otherwise it
                // depends on whether the email was sent.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        deviceChoiceIntent = "REENROLL_EXISTING_DEVICE",
                        onboardingMode = "REENROLLMENT",
                        replacementStep = DeviceReplacementStep.STARTING,
                        sourceDeviceId = targetDatabaseId,
                        sourceDeviceDescription = targetDisplayName,
                        primarySimPhoneNumber = selectedSourcePhone,
                        currentRequestId = requestId,
                        sessionToken = null,
                        pendingDeviceId = pendingDeviceId,
                        pendingStage = payload.code,
                        pendingStageNextStep = payload.next_step,
                        isPollingStatus = true,
                        pendingManualCodeAvailable = false,
                        isReenrollmentFlow = true,
                        isLoading = false,
                        clipboardPrimed = true,
                        noticeMessage = payload.message?.takeIf { message -> message.isNotBlank() }
                            ?: if (payload.email_sent) {
                                "להשלמת ההתקנה נדרשת הפעלה מחדש. נשלח אליך מייל. לחץ על הכפתור במייל כדי להמשיך."
                            } else {
                                "להשלמת ההתקנה נדרשת הפעלה מחדש. לא הצלחנו לשלוח את המייל. לחץ על \"שלח שוב מייל\"."
                            },
                        errorMessage = null
                    )
                }
                // Polling starts only after state holds the new request id and isPollingStatus is
                // true.
                startStatusPolling()
            } catch (error: Exception) {
                Log.e(TAG, "Device reenrollment start failed", error)
                // On any failure the screen goes back to source-device selection with the error
                // shown. A lock recorded before the failure is not cleared here.
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.DETAILS,
                        replacementStep = DeviceReplacementStep.SELECT_SOURCE_DEVICE,
                        isPollingStatus = false,
                        isReenrollmentFlow = false,
                        isLoading = false,
                        clipboardPrimed = false,
                        noticeMessage = null,
                        errorMessage = error.message ?: "לא ניתן להתחיל את ההפעלה מחדש."
                    )
                }
            }
        }
    }

}
