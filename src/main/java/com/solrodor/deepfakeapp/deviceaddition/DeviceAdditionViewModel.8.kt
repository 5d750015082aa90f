package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.DeviceAdditionApprovingDeviceDto
import com.solrodor.deepfakeapp.network.DeviceAdditionApprovingDevicesRequest
import com.solrodor.deepfakeapp.network.StartDeviceAdditionRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives the flow for adding an additional phone to an account: validates input, resolves which
 * trusted phone approves, starts the request on the server, persists it, then moves on to the
 * initial signature step.
 */
class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private val appContext: Context = application.applicationContext
    private lateinit var _uiState: MutableStateFlow<DeviceAdditionUiState>
    private lateinit var api: ApiService
    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null
    fun submitAdditionalDevice(deviceDescription: String, phoneNumber: String) {
        val safeDescription = deviceDescription.trim()
        val normalizedPhone = normalizePhoneForServer(phoneNumber)
        // A missing entry context and a blank action token both produce the same
        // expired-confirmation error, since neither allows an authorized server call.
        val entryContext = _uiState.value.entryContext ?: run {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        if (entryContext.deviceActionToken.isBlank()) {
            updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
            return
        }

        if (safeDescription.isBlank()) {
            updateError("יש להזין כינוי לטלפון החדש")
            return
        }

        // The 60-character limit is checked after trimming, so surrounding whitespace never counts
        // toward it.
        if (safeDescription.length > 60) {
            updateError("כינוי הטלפון יכול להכיל עד 60 תווים")
            return
        }

        if (!isValidIsraeliMobileNumber(normalizedPhone)) {
            updateError("מספר הטלפון אינו תקין")
            return
        }

        // Validation failures above return before any coroutine starts, so they never cancel an
        // in-flight polling or finalization job.
        viewModelScope.launch {
            // Earlier polling and finalization are cancelled before the state is reset, so a stale
            // job cannot overwrite the new attempt's state.
            pollingJob?.cancel()
            finalizationJob?.cancel()
            clearFlashCallWindow()
            _uiState.update {
                it.copy(
                    currentStage = DeviceAdditionStage.STARTING,
                    visibleStatus = "ADD_ADDITIONAL_DEVICE",
                    statusValue = "ADDITION",
                    deviceDescription = safeDescription,
                    phoneNumber = normalizedPhone,
                    suggestedAction = null,
                    isBusy = true,
                    canRestartDeviceAddition = false,
                    statusMessage = "בודק טלפון פעיל ומהימן בחשבונך",
                    errorMessage = null,
                    showBackgroundReminderNotice = false
                )
            }

            try {
                // The key pair must exist before the public key is read, because both server calls
                // send it.
                CryptoManager.generateKeyPairIfNeeded()
                val publicKey = CryptoManager.getPublicKey()
                val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)

                val approvingDevices = _uiState.value.approvingDevices
                val selectedApprovingDeviceId = _uiState.value.selectedApprovingDeviceId?.trim().orEmpty()
                val resolvedApprovingDevices: List<DeviceAdditionApprovingDeviceDto>
                val approvingDeviceId: String
                // A list and selection already in state are reused only when both are present;
                // otherwise the server is asked again and the first returned device becomes the
                // approver.
                if (approvingDevices.isNotEmpty() && selectedApprovingDeviceId.isNotBlank()) {
                    resolvedApprovingDevices = approvingDevices
                    approvingDeviceId = selectedApprovingDeviceId
                } else {
                    val approvingResponse = api.getApprovingDevicesForAddition(
                        DeviceAdditionApprovingDevicesRequest(
                            user_action_token = entryContext.deviceActionToken,
                            mode = "ADD_ADDITIONAL_DEVICE",
                            device_id = identity.deviceId,
                            device_public_key = publicKey,
                            android_id = identity.androidId
                        )
                    )

                    if (!approvingResponse.isSuccessful) {
                        throw responseFlowException(
                            approvingResponse,
                            "לא ניתן לקבל את רשימת הטלפונים שיכולים לאשר את הפעולה."
                        )
                    }

                    val approvingBody = approvingResponse.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה עבור רשימת הטלפונים המאשרים.")

                    // A successful response with an empty device list is still a failure, because
                    // nothing could approve the addition.
                    if (!approvingBody.success || approvingBody.devices.isEmpty()) {
                        throw Exception(
                            approvingBody.message?.takeIf { it.isNotBlank() }
                                ?: "לא נמצא טלפון פעיל ומהימן שיכול לאשר את הפעולה."
                        )
                    }

                    resolvedApprovingDevices = approvingBody.devices
                    approvingDeviceId = approvingBody.devices.first().database_id.trim()
                }

                // A device chosen from state or returned by the server can still trim to blank, so
                // this check covers both branches.
                if (approvingDeviceId.isBlank()) {
                    throw Exception("יש לבחור טלפון פעיל שיאשר את הוספת הטלפון החדש.")
                }

                _uiState.update {
                    it.copy(
                        currentStage = DeviceAdditionStage.STARTING,
                        approvingDevices = resolvedApprovingDevices,
                        selectedApprovingDeviceId = approvingDeviceId,
                        isConfirmationExpired = false,
                        isBusy = true,
                        statusMessage = "מתחיל את תהליך הוספת הטלפון"
                    )
                }

                val body = StartDeviceAdditionRequest(
                    entryContext.deviceActionToken,
                    "ADD_ADDITIONAL_DEVICE",
                    identity.deviceId,
                    publicKey,
                    identity.androidId,
                    identity.deviceModel,
                    safeDescription,
                    normalizedPhone,
                    identity.simHash,
                    null,
                    approvingDeviceId
                )

                val response = api.startDeviceAddition(body)
                if (!response.isSuccessful) {
                    throw responseFlowException(
                        response,
                        "לא ניתן להתחיל את תהליך הוספת הטלפון."
                    )
                }

                val requestResponse = response.body()
                    ?: throw Exception("השרת החזיר תשובה ריקה בתחילת התהליך.")

                if (!requestResponse.success) {
                    throw Exception(
                        requestResponse.message?.takeIf { it.isNotBlank() }
                            ?: "לא ניתן להתחיל את תהליך הוספת הטלפון."
                    )
                }

                // All four identifiers are required for the signature step; a missing device_id
                // falls back to the local identity before the check, so only the other three can
                // fail it on their own.
                val initialRequestId = requestResponse.request_id.orEmpty().trim()
                val initialRequestToken = requestResponse.device_addition_token.orEmpty().trim()
                val initialSignaturePayload = requestResponse.signature_payload.orEmpty().trim()
                val initialDeviceId = requestResponse.device_id.orEmpty().trim()
                    .ifBlank { identity.deviceId }

                if (
                    initialRequestId.isBlank() ||
                    initialRequestToken.isBlank() ||
                    initialSignaturePayload.isBlank() ||
                    initialDeviceId.isBlank()
                ) {
                    throw Exception("תשובת השרת חסרה פרטים לאישור הטלפון החדש.")
                }

                // A blank server description falls back to the local one, but a server phone
                // number is used whenever it is non-null, even if blank.
                val finalDeviceDescription = requestResponse.device_description
                    ?.takeIf { it.isNotBlank() }
                    ?: safeDescription
                val finalPhoneNumber = requestResponse.phone_number ?: normalizedPhone
                // The stored phone value is the normalized number rather than a hash computed
                // here, whatever its field name suggests.
                val finalPhoneHash = normalizePhoneForServer(finalPhoneNumber)
                val currentEntryContext = entryContext
                val explicitRequestExpiresAtIso = requestResponse.request_expires_at.orEmpty()
                val parsedRequestExpiresAtMillis = parseServerTimestampMillis(
                    requestResponse.request_expires_at
                )
                // An expiry that is missing, unparseable or already past is replaced by a 24-hour
                // window from now. For example, a past expiry at current time T becomes T +
                // 86,400,000 ms. The raw ISO string is still persisted unchanged alongside it.
                val effectiveRequestExpiryMillis =
                    if (parsedRequestExpiresAtMillis > System.currentTimeMillis()) {
                        parsedRequestExpiresAtMillis
                    } else {
                        System.currentTimeMillis() + (24 * 60 * 60 * 1000L)
                    }
                // The request is persisted before the UI state and the signature step, so it can
                // be resumed even if a later step fails.
                persistRequest(
                    PersistedDeviceAdditionRequest(
                        requestId = initialRequestId,
                        requestToken = initialRequestToken,
                        deviceId = initialDeviceId,
                        deviceDescription = finalDeviceDescription,
                        phoneHash = finalPhoneHash,
                        userId = currentEntryContext.userId,
                        fullName = currentEntryContext.fullName,
                        email = currentEntryContext.email,
                        rememberMe = currentEntryContext.rememberMe,
                        requestExpiresAtIso = explicitRequestExpiresAtIso,
                        requestExpiresAtMillis = effectiveRequestExpiryMillis
                    )
                )

                _uiState.update {
                    it.copy(
                        deviceDescription = safeDescription,
                        phoneNumber = normalizedPhone,
                        approvingDevices = resolvedApprovingDevices,
                        selectedApprovingDeviceId = approvingDeviceId,
                        isConfirmationExpired = false,
                        requestId = initialRequestId,
                        requestToken = initialRequestToken,
                        activeDeviceId = initialDeviceId,
                        requestStatus = requestResponse.status,
                        nextStep = requestResponse.next_step,
                        requestExpiresAt = requestResponse.request_expires_at,
                        phoneRouteSupported = true,
                        canChangeRoute = requestResponse.can_change_route,
                        changeRouteEndpoint = requestResponse.change_route_endpoint,
                        routeConfirmation = requestResponse.route_confirmation,
                        selectedRoutePublicProfile = requestResponse.route_confirmation,
                        suggestedAction = requestResponse.suggested_action,
                        statusMessage = requestResponse.message?.takeIf { it.isNotBlank() }
                            ?: requestResponse.route_confirmation,
                        errorMessage = null
                    )
                }

                // Runs inside the same try, so a failure in the signature step is reported through
                // the catch below.
                confirmInitialDeviceSignature(
                    requestId = initialRequestId,
                    requestToken = initialRequestToken,
                    deviceId = initialDeviceId,
                    signaturePayload = initialSignaturePayload
                )
            } catch (e: Exception) {
                Log.e("DEVICE_ADDITION", "Device addition start failed", e)
                // If a request id was already stored in state, the failure stays on the STARTING
                // stage instead of returning to DETAILS. The id is not cleared in this flow, so it
                // can also come from an earlier attempt.
                val currentRequestId = _uiState.value.requestId.orEmpty()
                val failedStage = if (currentRequestId.isNotBlank()) {
                    DeviceAdditionStage.STARTING
                } else {
                    DeviceAdditionStage.DETAILS
                }
                // Only a DeviceFlowException carries route and suggested-action details; for other
                // exceptions the existing state values are kept.
                val flowException = e as? DeviceFlowException
                _uiState.update {
                    it.copy(
                        currentStage = failedStage,
                        isBusy = false,
                        canRestartDeviceAddition = false,
                        canChangeRoute = flowException?.canChangeRoute ?: it.canChangeRoute,
                        suggestedAction = flowException?.suggestedAction ?: it.suggestedAction,
                        routeConfirmation = flowException?.routeConfirmation ?: it.routeConfirmation,
                        errorMessage = e.message
                            ?: "לא ניתן להתחיל את תהליך הוספת הטלפון.",
                        statusMessage = null
                    )
                }
            }
        }
    }
}
