package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.StartDeviceReplacementRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var api: ApiService
    private lateinit var _uiState: MutableStateFlow<DeviceAdditionUiState>

    private var pollingJob: Job? = null
    private var finalizationJob: Job? = null

    private lateinit var appContext: Context

        fun submitDeviceReplacement(deviceDescription: String, reasonDetails: String) {
            val state = _uiState.value
            val entryContext = state.entryContext
            val selectedSourceDeviceId = state.selectedSourceDeviceId?.trim().orEmpty()
            val oldDeviceAvailable = state.oldDeviceAvailable
            // Upper-cased with Locale.US so the comparison with "OTHER" does not depend on the
            // device locale.
            val replacementReason = state.replacementReason?.trim().orEmpty().uppercase(Locale.US)
            val replacementReasonDetails = reasonDetails.trim()
            val description = deviceDescription.trim()
            // Checks run in this order and stop at the first failure, so only one error message is
            // shown at a time.
            if (entryContext == null || entryContext.deviceActionToken.isBlank()) {
                updateError("תוקף אישור ההתחברות פג. יש לחזור למסך הכניסה.")
                return
            }
            if (selectedSourceDeviceId.isBlank()) {
                updateError("יש לבחור מכשיר פעיל שברצונך להחליף.")
                return
            }
            if (oldDeviceAvailable == null) {
                updateError("יש לציין אם המכשיר הישן עדיין זמין.")
                return
            }
            if (replacementReason.isBlank()) {
                updateError("יש לבחור את סיבת החלפת המכשיר.")
                return
            }
            // Details are required only for the OTHER reason; for any other reason they may be
            // empty.
            if (replacementReason == "OTHER" && replacementReasonDetails.isBlank()) {
                updateError("יש לפרט את סיבת ההחלפה.")
                return
            }
            // Limits count UTF-16 chars after trimming: 500 for the details here and 60 for the
            // nickname below.
            if (replacementReasonDetails.length > 500) {
                updateError("פירוט סיבת ההחלפה יכול להכיל עד 500 תווים.")
                return
            }
            if (description.isBlank()) {
                updateError("יש להזין כינוי לטלפון")
                return
            }

            if (description.length > 60) {
                updateError("כינוי הטלפון יכול להכיל עד 60 תווים")
                return
            }

            viewModelScope.launch {
                // Any earlier polling or finalization is stopped first, so that work does not
                // update state while a new request is being opened.
                pollingJob?.cancel()
                finalizationJob?.cancel()

                clearFlashCallWindow()

                _uiState.update {
                    it.copy(
                        flowType = "REPLACEMENT",
                        accountChoice = "REPLACE_EXISTING_DEVICE",
                        replacementStep = DeviceReplacementStep.STARTING,
                        stage = DeviceAdditionStage.STARTING,
                        isLoading = true,
                        isCompleted = false,
                        infoMessage = "פותח בקשת החלפת מכשיר מאובטחת.",
                        errorMessage = null,
                        replacementReasonDetails = replacementReasonDetails,
                        deviceDescription = description,
                        isFinalizationBusy = false,
                    )
                }

                try {
                    // The key pair is created only when missing, so repeated submits send the same
                    // public key.
                    CryptoManager.generateKeyPairIfNeeded()
                    val publicKey = CryptoManager.getPublicKey()

                    // A failure here, or in the network call, lands in the catch below with the
                    // state still showing loading.
                    val identity = DeviceIdentityProvider.getDeviceIdentity(appContext, null)

                    val response = api.startDeviceReplacement(
                        StartDeviceReplacementRequest(
                            device_action_token = entryContext.deviceActionToken,
                            account_choice = "REPLACE_EXISTING_DEVICE",
                            source_device_id = selectedSourceDeviceId,
                            old_device_availability = oldDeviceAvailable,
                            replacement_reason = replacementReason,
                            replacement_reason_details = replacementReasonDetails.takeIf { it.isNotBlank() },
                            new_device_id = identity.deviceId,
                            new_device_public_key = publicKey,
                            new_android_id = identity.androidId,
                            new_device_model = identity.deviceModel,
                            new_device_description = description,
                            new_sim_hash = identity.simHash,
                            null
                        )
                    )

                    // An HTTP failure, an empty body and success == false all become an Exception,
                    // so they share the error handling in the catch below.
                    if (!response.isSuccessful) {
                        throw Exception(responseErrorMessage(response, "לא ניתן להתחיל את תהליך החלפת המכשיר."))
                    }

                    // A 2xx reply with no body is still treated as a failure, so nothing is
                    // persisted without the fields checked below.
                    val body = response.body()
                        ?: throw Exception("השרת החזיר תשובה ריקה בתחילת תהליך ההחלפה.")

                    // The server's message is shown when it has text; otherwise a generic Hebrew
                    // message is used.
                    if (!body.success) {
                        throw Exception(body.message?.takeIf { it.isNotBlank() } ?: "לא ניתן להתחיל את תהליך החלפת המכשיר.")
                    }

                    val requestId = body.request_id?.trim().orEmpty()
                    val requestToken = body.device_replacement_token?.trim().orEmpty()
                    val signaturePayload = body.signature_payload?.trim().orEmpty()
                    // If the server names no target device, the locally read device id is used, so
                    // this value is blank only when both are blank.
                    val requestedTargetDeviceId = body.requested_device?.device_id?.trim().orEmpty()
                        .ifBlank { identity.deviceId }

                    val target = body.requested_device
                    val sourceDevice = body.source_device

                    // The phone comes from the server's source device first and falls back to the
                    // device chosen in the form.
                    val targetPhone = normalizePhoneForServer(
                        sourceDevice?.primary_phone_number
                            ?: state.selectedSourceDevice?.primary_phone_number
                    )

                    // All four values are needed to sign and confirm the new device; if any is
                    // blank the request is neither persisted nor shown as active.
                    if (
                        requestId.isBlank() ||
                        requestToken.isBlank() ||
                        signaturePayload.isBlank() ||
                        requestedTargetDeviceId.isBlank()
                    ) {
                        throw Exception("תשובת השרת חסרה פרטים לאישור המכשיר החדש.")
                    }

                    // The server's description wins unless it is blank, in which case the user's
                    // own nickname is used.
                    val targetDescription = target?.description
                        ?.takeIf { it.isNotBlank() }
                        ?: description

                    // A missing or already expired server deadline falls back to 24 hours from now
                    val requestExpiresAt = parseServerTimestampMillis(body.request_expires_at)
                        .takeIf { it > System.currentTimeMillis() }

                    // The request is written before the state is updated or signing starts; the
                    // raw expiry text is kept as well as the millis.
                    persistRequest(
                        PersistedDeviceAdditionRequest(
                            mode = "REPLACEMENT",
                            requestId = requestId,
                            requestToken = requestToken,
                            targetDeviceId = requestedTargetDeviceId,
                            targetDescription = targetDescription,
                            targetPhone = targetPhone,
                            userId = entryContext.userId,
                            fullName = entryContext.fullName,
                            email = entryContext.email,
                            rememberMe = entryContext.rememberMe,
                            requestExpiresAtRaw = body.request_expires_at.orEmpty(),
                            requestExpiresAtMillis = requestExpiresAt ?: (System.currentTimeMillis() + 86_400_000L),
                            sourceDeviceId = selectedSourceDeviceId,
                            sourceDeviceDisplayName = body.source_device?.device_id
                                ?.takeIf { it.isNotBlank() }
                                ?: state.selectedSourceDevice?.device_id.orEmpty(),
                            sourceDeviceDescription = body.source_device?.description.orEmpty(),
                            oldDeviceAvailability = oldDeviceAvailable,
                            replacementReason = replacementReason,
                            replacementReasonDetails = replacementReasonDetails,
                        )
                    )

                    _uiState.update {
                        it.copy(
                            deviceDescription = description,
                            targetPhone = targetPhone,
                            requestId = requestId,
                            requestToken = requestToken,
                            requestedDeviceId = requestedTargetDeviceId,
                            serverStatus = body.status,
                            serverNextStep = body.next_step,
                            requestExpiresAt = body.request_expires_at,
                            hasActiveRequest = true,
                            routeConfirmation = body.route_confirmation,
                            initialRouteConfirmation = body.route_confirmation,
                            canChangeRoute = body.can_change_route,
                            changeRouteEndpoint = body.change_route_endpoint,
                            infoMessage = body.message?.takeIf { message -> message.isNotBlank() }
                                ?: body.route_confirmation,
                        )
                    }

                    // Runs only after the request is persisted and the state updated, so the
                    // request details are already stored when signing begins.
                    confirmInitialReplacementSignature(requestId, requestToken, requestedTargetDeviceId, signaturePayload)
                } catch (e: Exception) {
                    Log.e("DEVICE_ADDITION", "Device replacement start failed", e)
                    // The catch cannot tell which step failed, so a non-blank requestId in state
                    // is taken to mean the server already opened a request; the screen then stays
                    // on STARTING instead of going back to the details form.
                    val hadFlashCall = _uiState.value.requestId?.isNotBlank() == true
                    _uiState.update {
                        it.copy(
                            isLoading = false,
                            isCompleted = false,
                            infoMessage = null,
                            replacementStep = if (hadFlashCall) DeviceReplacementStep.STARTING else DeviceReplacementStep.NEW_DEVICE_DETAILS,
                            stage = if (hadFlashCall) DeviceAdditionStage.STARTING else DeviceAdditionStage.DETAILS,
                            errorMessage = e.message ?: "לא ניתן להתחיל את תהליך החלפת המכשיר.",
                        )
                    }
                }
            }
        }

}
