package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceReenrollmentActionContextRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the class DeviceAdditionViewModel. This part holds the
// device re-enrollment status refresh: it reads the current request, asks the server
// for the re-enrollment context and updates the UI state from the answer.
// Members used here and declared in other parts:
//   private fun persistRequest(request: PersistedDeviceAdditionRequest)
//   private fun readPersistedRequest(): PersistedDeviceAdditionRequest?
//   private fun responseErrorMessage(response: Response<*>, fallback: String): String
//   private class PersistedDeviceAdditionRequest
class DeviceAdditionViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val appContext = application.applicationContext
    private val api: ApiService = ApiClient.instance
    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    private var finalizationJob: Job? = null

    /**
     * Returns true only while the flow still waits for email authorization, so the caller may poll
     * again. It returns false when an id is blank (no network call is made), when a stale 404 is
     * ignored, on the terminal 404 state, and once finalization has started.
     */
    private suspend fun refreshDeviceReenrollmentStatusInternal(showBusy: Boolean): Boolean {
        val current = _uiState.value
        val requestId = current.requestId.orEmpty().trim()
        val deviceId = current.deviceId.orEmpty().trim()
        if (requestId.isBlank() || deviceId.isBlank()) return false

        // The installation is marked locked before any network call, so it stays locked even if
        // every call below fails or throws.
        RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, requestId)
        if (showBusy) {
            _uiState.update {
                it.copy(
                    status = "בודק אם אימות המייל להפעלה מחדש הושלם.",
                    isBusy = true,
                    errorMessage = null,
                )
            }
        }

        return try {
            // The key pair must exist before its public key is read and sent with the request.
            CryptoManager.generateKeyPairIfNeeded()
            val publicKey = CryptoManager.getPublicKey()
            val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)
            val contextResponse = api.getDeviceReenrollmentActionContext(
                DeviceReenrollmentActionContextRequest(
                    reenrollment_request_id = requestId,
                    device_id = deviceId,
                    public_key = publicKey,
                    android_id = identity.androidId,
                    device_model = identity.deviceModel,
                )
            ).let { firstResponse ->
                if (firstResponse.code() == 404) {
                    // The server does not know the request id: ask again by device only.
                    api.getDeviceReenrollmentActionContext(
                        DeviceReenrollmentActionContextRequest(
                            reenrollment_request_id = null,
                            device_id = deviceId,
                            public_key = publicKey,
                            android_id = identity.androidId,
                            device_model = identity.deviceModel,
                        )
                    )
                } else firstResponse
            }

            // This is the response from the fallback call if the first call returned 404, so a 404
            // here means the server knew neither the request id nor the device.
            if (!contextResponse.isSuccessful) {
                if (contextResponse.code() == 404) {
                    // A 404 after cryptographic completion is expected, so the UI state is left
                    // untouched and no terminal screen is shown.
                    if (RestoreReenrollmentManager.isDeviceReenrollmentCryptographicallyCompleted(appContext)) {
                        Log.i("DEVICE_ADDITION", "Ignoring stale re-enrollment 404 after cryptographic completion")
                        return false
                    }
                    // Without completion, a 404 ends in a terminal state that stays remote-locked
                    // and turns off refreshing, so polling stops here.
                    Log.e("DEVICE_ADDITION", "Re-enrollment context unavailable while installation remains locked request=$requestId")
                    _uiState.update {
                        it.copy(
                            stage = DeviceAdditionStage.TERMINAL,
                            terminalCode = "REENROLL_EXISTING_DEVICE",
                            workflowType = "REENROLLMENT",
                            requestId = requestId,
                            step = DeviceReplacementStep.TERMINAL,
                            reenrollmentTerminalCode = "REENROLLMENT_CONTEXT_UNAVAILABLE",
                            emailAuthorizationRequired = false,
                            emailAuthorizationExpired = false,
                            emailAuthorizationRejected = false,
                            remoteLocked = true,
                            isBusy = false,
                            canRefreshReenrollmentStatus = false,
                            status = "ההפעלה מחדש עדיין נדרשת במכשיר זה. לא ניתן לחזור למסך הכניסה לפני השלמת התהליך.",
                            errorMessage = "לא ניתן לאמת כרגע את מצב ההפעלה מחדש מול השרת. המכשיר נשאר נעול ולא ניתן לעבור למסך הכניסה.",
                        )
                    }
                    return false
                }
                // Every other HTTP failure is thrown into the generic catch below, which keeps
                // refreshing enabled.
                throw Exception(responseErrorMessage(contextResponse, "לא ניתן לבדוק את מצב ההפעלה מחדש."))
            }

            val body = contextResponse.body()
                ?: throw Exception("השרת החזיר תשובה ריקה בבדיקת ההפעלה מחדש.")
            if (!body.success) {
                throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן לבדוק את מצב ההפעלה מחדש.")
            }

            // The server may report a different request id. A missing or blank one falls back to
            // the local id, which has already been checked as non-blank.
            val acceptedRequestId = body.reenrollment_request_id?.trim()?.takeIf { it.isNotBlank() } ?: requestId
            // The lock is marked again under the accepted id, since that id may differ from the
            // one marked above.
            RestoreReenrollmentManager.markDeviceReenrollmentLocked(appContext, acceptedRequestId)
            if (acceptedRequestId != requestId) {
                // Only a persisted re-enrollment request is rewritten with the new id. The trimmed
                // device id is written with it.
                readPersistedRequest()?.let { persisted ->
                    if (persisted.workflowType == "REENROLLMENT") {
                        persistRequest(persisted.copy(reenrollmentRequestId = acceptedRequestId, deviceId = deviceId))
                    }
                }
                _uiState.update { current ->
                    current.copy(
                        requestId = acceptedRequestId,
                    )
                }
            }

            // Only an explicit true posts the notification. Null and false both skip it.
            if (body.notification_due == true) {
                RestoreReenrollmentManager.postDeviceReenrollmentRequiredNotification(
                    context = appContext,
                    requestId = acceptedRequestId,
                    title = body.notification_title,
                    message = body.notification_message,
                    actionUrl = body.deep_link,
                )
            }

            // As with the notification flag, null counts as not authorized and leads to the
            // waiting state.
            if (body.email_authorized == true) {
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.FINALIZING,
                        terminalCode = "REENROLL_EXISTING_DEVICE",
                        workflowType = "REENROLLMENT",
                        requestId = acceptedRequestId,
                        reenrollmentTerminalCode = body.code,
                        nextAction = "CREATE_REENROLLMENT_CHALLENGE",
                        step = DeviceReplacementStep.FINALIZING,
                        emailAuthorizationRequired = false,
                        emailAuthorizationExpired = false,
                        emailAuthorizationRejected = false,
                        remoteLocked = false,
                        isBusy = true,
                        canRefreshReenrollmentStatus = false,
                        status = "אימות המייל הושלם. משלים כעת את ההפעלה מחדש בחתימה קריפטוגרפית מהמכשיר.",
                        errorMessage = null,
                    )
                }
                // Finalization is launched only when no earlier job is still active, so repeated
                // refreshes cannot run it twice at once.
                if (finalizationJob?.isActive != true) {
                    finalizationJob = viewModelScope.launch { finalizeAuthorizedDeviceReenrollment() }
                }
                // Returning false stops polling, because finalization now drives the flow.
                false
            } else {
                _uiState.update {
                    it.copy(
                        stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                        terminalCode = "REENROLL_EXISTING_DEVICE",
                        workflowType = "REENROLLMENT",
                        requestId = acceptedRequestId,
                        step = DeviceReplacementStep.STARTING,
                        reenrollmentTerminalCode = body.code,
                        nextAction = "WAIT_FOR_EMAIL_AUTHORIZATION",
                        emailAuthorizationRequired = true,
                        emailAuthorizationExpired = false,
                        emailAuthorizationRejected = false,
                        remoteLocked = true,
                        isBusy = false,
                        canRefreshReenrollmentStatus = true,
                        status = body.message?.takeUnless { it.isBlank() }
                            ?: body.notification_message?.takeUnless { it.isBlank() }
                            ?: "נשלח אליך מייל. לחץ על הכפתור במייל כדי להמשיך.",
                        errorMessage = null,
                    )
                }
                true
            }
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Log.e("DEVICE_ADDITION", "Device reenrollment status refresh failed", error)
            // Any failure here, including a thrown server message or an empty body, falls back to
            // the waiting state. Refreshing stays enabled and the status line is cleared, so only
            // the error text is shown.
            _uiState.update {
                it.copy(
                    stage = DeviceAdditionStage.WAITING_EMAIL_AUTHORIZATION,
                    terminalCode = "REENROLL_EXISTING_DEVICE",
                    workflowType = "REENROLLMENT",
                    step = DeviceReplacementStep.STARTING,
                    emailAuthorizationRequired = true,
                    emailAuthorizationExpired = false,
                    emailAuthorizationRejected = false,
                    remoteLocked = true,
                    isBusy = false,
                    canRefreshReenrollmentStatus = true,
                    status = null,
                    errorMessage = error.message ?: "לא ניתן לבדוק את מצב ההפעלה מחדש.",
                )
            }
            // True keeps the caller polling after a failure, so the refresh can be retried.
            true
        }
    }

}
