package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.CancelDeviceAdditionRequest
import com.solrodor.deepfakeapp.network.CancelDeviceReplacementRequest
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext
    private val api: ApiService = ApiClient.api
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        "device_addition_request_prefs",
        MasterKey.Builder(application)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        application,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    private val _uiState: MutableStateFlow<DeviceAdditionUiState> = MutableStateFlow(DeviceAdditionUiState())

    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    companion object

    fun cancelRequest() {
        val currentState = _uiState.value
        val requestId = currentState.requestId?.trim().orEmpty()
        val requestToken = currentState.requestToken?.trim().orEmpty()
        val deviceId = currentState.deviceId?.trim().orEmpty()
        val isReplacement = isReplacementWorkflow(currentState)

        // A locked re-enrollment can never be cancelled from here; only finishing email
        // verification and the cryptographic signature clears it.
        if (RestoreReenrollmentManager.isDeviceReenrollmentLocked(appContext) || isReenrollmentWorkflow(currentState)) {
            updateError(
                "לא ניתן לבטל את דרישת ההפעלה מחדש מהמכשיר. יש להשלים את אימות המייל והחתימה הקריפטוגרפית."
            )
            return
        }

        // With no request id, the server has nothing to cancel, so only local state is dropped and
        // no network call is made.
        if (requestId.isBlank()) {
            abandonLocalState()
            return
        }

        // Both token and device id are sent with the cancel call; if either is blank the request
        // stops here with an error and running jobs are left alone.
        if (requestToken.isBlank() || deviceId.isBlank()) {
            updateError(
                if (isReplacement) {
                    "חסרים פרטים לביטול בקשת החלפת המכשיר."
                } else {
                    "חסרים פרטים לביטול בקשת הוספת המכשיר."
                }
            )
            return
        }

        viewModelScope.launch {
            // Polling and finalization are stopped before the server call, so a status update
            // cannot overwrite the cancelling state.
            pollingJob?.cancel()
            finalizationJob?.cancel()

            _uiState.update {
                it.copy(
                    isCancelling = true,
                    showCancelConfirmation = false,
                    error = null,
                    infoMessage = if (isReplacement) {
                        "מבטל את בקשת החלפת המכשיר."
                    } else {
                        "מבטל את בקשת הוספת המכשיר."
                    }
                )
            }

            try {
                val cancelMessage: String

                if (isReplacement) {
                    val response = api.cancelDeviceReplacement(
                        CancelDeviceReplacementRequest(
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = deviceId,
                            reason = "USER_CANCELLED"
                        )
                    )

                    if (!response.isSuccessful) {
                        throw Exception(
                            responseErrorMessage(response, "ביטול בקשת החלפת המכשיר נכשל.")
                        )
                    }

                    val body = response.body()
                    // A replacement cancel also needs success=true in the body; an HTTP 2xx alone
                    // is not enough. The addition branch only checks the HTTP status.
                    if (body == null || !body.success) {
                        throw Exception(
                            body?.message?.takeIf { it.isNotBlank() }
                                ?: "ביטול בקשת החלפת המכשיר נכשל."
                        )
                    }

                    cancelMessage = body.message?.takeIf { it.isNotBlank() }
                        ?: "בקשת החלפת המכשיר בוטלה."
                } else {
                    val response = api.cancelDeviceAddition(
                        CancelDeviceAdditionRequest(
                            requestId = requestId,
                            requestToken = requestToken,
                            deviceId = deviceId
                        )
                    )

                    if (!response.isSuccessful) {
                        throw Exception(
                            responseErrorMessage(response, "ביטול בקשת הוספת המכשיר נכשל.")
                        )
                    }

                    cancelMessage = response.body()?.message?.takeIf { it.isNotBlank() }
                        ?: "בקשת הוספת המכשיר בוטלה."
                }

                // Local cleanup runs only after the server confirms. On failure the persisted
                // request stays, so the user can retry.
                clearPersistedRequest()
                IncomingCallReceiver.clearPendingPhoneVerificationState(
                    appContext,
                    if (isReplacement) {
                        "device_replacement_cancelled"
                    } else {
                        "device_addition_cancelled"
                    }
                )

                // The whole state is replaced, not copied, so ids and tokens from the cancelled
                // request do not carry into the terminal screen.
                _uiState.value = DeviceAdditionUiState(
                    terminalStatus = "CANCELLED",
                    workflowType = if (isReplacement) {
                        "REPLACEMENT"
                    } else {
                        "ADDITION"
                    },
                    originalActionType = if (isReplacement) {
                        "REPLACE_EXISTING_DEVICE"
                    } else {
                        "ADD_ADDITIONAL_DEVICE"
                    },
                    replacementStep = if (isReplacement) {
                        DeviceReplacementStep.TERMINAL
                    } else {
                        DeviceReplacementStep.NONE
                    },
                    stage = DeviceAdditionStage.TERMINAL,
                    infoMessage = cancelMessage
                )
            } catch (error: Exception) {
                // The thrown message is shown if present; the generic text is used only when the
                // exception has none.
                updateError(
                    error.message
                        ?: if (isReplacement) {
                            "ביטול בקשת החלפת המכשיר נכשל."
                        } else {
                            "ביטול בקשת הוספת המכשיר נכשל."
                        }
                )
            }
        }
    }

    /**
     * Returns true only when an access token was stored and the server did not ask for a new
     * login. The trusted device identity is saved in both cases.
     */
    fun activateCompletedDevice(): Boolean {
        val snapshot = _uiState.value
        val completion = snapshot.completion ?: return false

        val accessToken = completion.token.orEmpty().trim()

        // The prompt is hidden before any storage step, so it stays hidden even when this returns
        // false.
        _uiState.update {
            it.copy(showActivationPrompt = false)
        }

        val userId = completion.userId.orEmpty().trim()
        // The email typed on entry comes first, then the one kept in the encrypted prefs. Both are
        // lowercased with Locale.US so the stored value does not depend on the device locale. If
        // both are missing it becomes empty and is not saved.
        val email = snapshot.entryContext?.email
            ?.trim()
            ?.lowercase(Locale.US)
            ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("email", null)
                ?.trim()
                ?.lowercase(Locale.US)
                .orEmpty()

        // The repository is set up before the saveTrustedDeviceIdentity and saveToken calls below
        // use it.
        AuthRepository.init(appContext)

        if (userId.isNotBlank()) {
            SessionManager.saveUserId(appContext, userId)
        }

        if (email.isNotBlank()) {
            SessionManager.saveLastLoginEmail(appContext, email)
        }

        AuthRepository.saveTrustedDeviceIdentity(
            context = appContext,
            trustedDeviceIdentityId = completion.identityId?.trim()?.takeIf { it.isNotBlank() },
            trustedDeviceToken = completion.trustedDeviceToken,
            registeredPhoneNumber = completion.phoneNumber,
            keyAlias = "verifro_device_key_v1",
            persistFlagsImmediately = true
        )

        if (accessToken.isNotBlank() && !completion.requiresLoginAgain) {
            AuthRepository.saveToken(accessToken)

            // The restore marker refresh runs on IO and is not awaited; the method returns before
            // it finishes.
            viewModelScope.launch(Dispatchers.IO) {
                RestoreReenrollmentManager.refreshRestoreMarkerIfAuthenticated(
                    context = appContext,
                    requireTrustedDeviceProof = true
                )
            }

            clearPersistedRequest()
            return true
        }

        // The persisted request is cleared on this path too. The device is already registered, so
        // a new login is what remains.
        clearPersistedRequest()
        return false
    }

}
