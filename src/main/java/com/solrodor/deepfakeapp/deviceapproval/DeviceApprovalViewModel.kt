/*
 * Drives the approval flow through one MutableStateFlow of DeviceApprovalUiState plus a private
 * signaturePayload. startPolling reloads the pending list every POLL_INTERVAL_MS until stopPolling
 * or onCleared. verifyPairingCode must succeed before a decision, because it stores the server's
 * signaturePayload and puts the verified details in state. confirmApproval then sets an
 * authenticationRequest with a fresh id; the screen runs the lock-screen prompt and reports back
 * through the onAuthentication methods, which ignore ids that are no longer current. Approval
 * success and reject both end in submitDecision, which signs the stored payload, sends the
 * decision, clears payload and details on success, shows the result and reloads the list.
 */
package com.solrodor.deepfakeapp.deviceapproval

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.DeviceApprovalDecisionRequest
import com.solrodor.deepfakeapp.network.DeviceApprovalPairingChallengeRequest
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response

/**
 * Approves or rejects, on this trusted phone, a request of the account to add or replace a device:
 * the pairing code the new device shows is verified with the server, the user confirms with the
 * lock-screen credential, and the decision is signed with this device's key.
 */
class DeviceApprovalViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * The application context is used for the repository and device id calls, so no Activity is
     * held.
     */
    private val appContext: Context = application.applicationContext
    private val api = ApiClient.getApiService(application)

    private val _uiState = MutableStateFlow(DeviceApprovalUiState())
    val uiState: StateFlow<DeviceApprovalUiState> = _uiState.asStateFlow()

    /**
     * At most one polling loop exists, because startPolling cancels any previous job before
     * launching.
     */
    private var pollingJob: Job? = null
    // What the server asked this device to sign for the verified request.
    private var signaturePayload: String? = null

    /**
     * The first load runs at once. delay starts only after each load ends, so loads start about 5
     * s plus request time apart.
     */
    fun startPolling() {
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            // After cancel, isActive or the cancellable delay ends the loop.
            while (isActive) {
                loadPendingRequests(showRefreshing = false)
                delay(POLL_INTERVAL_MS)
            }
        }
    }

    /**
     * Does nothing when no loop is running.
     */
    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    /**
     * Runs in its own coroutine, apart from polling, so it can overlap a background load;
     * whichever finishes last sets the list.
     */
    fun refresh() {
        viewModelScope.launch { loadPendingRequests(showRefreshing = true) }
    }

    /**
     * showRefreshing decides both the spinner and whether a failure is shown. Background loads
     * keep the existing error on failure, so a failing poll does not post an error every 5 s. On
     * failure the old list stays.
     */
    private suspend fun loadPendingRequests(showRefreshing: Boolean) {
        if (showRefreshing) _uiState.update { it.copy(isRefreshing = true) }
        try {
            AuthRepository.init(appContext)
            val response = api.getPendingDeviceApprovals(
                DeviceIdentityProvider.getOrCreateDeviceId(appContext),
                AuthRepository.getTrustedDeviceToken(appContext)
            )
            val body = response.body()
            // A non-2xx response or an empty body becomes an exception carrying the server's
            // message or the fallback, and the catch below handles it.
            if (!response.isSuccessful || body == null) {
                throw IllegalStateException(errorMessage(response, "לא ניתן לטעון את הבקשות הממתינות לאישור."))
            }
            _uiState.update {
                it.copy(
                    pendingRequests = body.requests,
                    pairingCodeLength = body.pairing_code_length ?: it.pairingCodeLength,
                    isRefreshing = false,
                )
            }
        } catch (error: Exception) {
            _uiState.update {
                it.copy(
                    isRefreshing = false,
                    errorMessage = if (showRefreshing) error.message ?: "לא ניתן לטעון את הבקשות הממתינות לאישור." else it.errorMessage,
                )
            }
        }
    }

    fun verifyPairingCode(pairingCode: String) {
        // Trimmed again here, so callers other than the screen get the same handling.
        val code = pairingCode.trim()
        if (code.isBlank()) {
            _uiState.update { it.copy(errorMessage = "יש להזין את קוד ההתאמה המוצג בטלפון החדש.") }
            return
        }
        // Clearing details first sends the screen back to code entry, so an older verified request
        // cannot be approved while a new code is checked.
        _uiState.update { it.copy(isVerifyingPairingCode = true, errorMessage = null, details = null) }
        viewModelScope.launch {
            try {
                AuthRepository.init(appContext)
                val response = api.createDeviceApprovalPairingChallenge(
                    AuthRepository.getTrustedDeviceToken(appContext),
                    DeviceApprovalPairingChallengeRequest(
                        device_id = DeviceIdentityProvider.getOrCreateDeviceId(appContext),
                        pairing_code = code,
                    )
                )
                val body = response.body()
                // All four conditions must hold. For a 2xx reply with success false, errorBody is
                // normally null, so the text comes from body.message or the fallback.
                if (!response.isSuccessful || body == null || !body.success || body.request_id.isNullOrBlank()) {
                    throw IllegalStateException(
                        body?.message?.takeIf { it.isNotBlank() }
                            ?: errorMessage(response, "קוד ההתאמה שגוי או שפג תוקפו.")
                    )
                }
                // Kept outside the UI state and possibly null; submitDecision checks it before
                // signing.
                signaturePayload = body.signature_payload
                _uiState.update {
                    it.copy(
                        isVerifyingPairingCode = false,
                        details = DeviceApprovalVerifiedDetails(
                            requestType = body.request_type.orEmpty(),
                            requestId = body.request_id,
                            title = body.title ?: "בקשת מכשיר חדש",
                            question = body.question ?: "האם לאשר את המכשיר החדש?",
                            sourceDevice = body.source_device,
                            requestedDevice = body.requested_device,
                            requestedPhoneNumber = body.requested_phone_number,
                            maskedRequestedPhoneNumber = body.masked_requested_phone_number,
                            transferredPhoneNumbers = body.transferred_phone_numbers.orEmpty(),
                            sourcePrimaryPhoneNumber = body.source_primary_phone_number,
                            replacementReason = body.replacement_reason,
                            replacementReasonLabel = body.replacement_reason_label,
                            replacementReasonDetails = body.replacement_reason_details,
                            challengeExpiresAt = body.challenge_expires_at,
                            signaturePayloadVersion = body.signature_payload_version,
                        ),
                    )
                }
            } catch (error: Exception) {
                // Also catches network exceptions, whose own message is shown when they have one.
                _uiState.update {
                    it.copy(isVerifyingPairingCode = false, errorMessage = error.message ?: "קוד ההתאמה שגוי או שפג תוקפו.")
                }
            }
        }
    }

    // Approval waits for the lock-screen credential; the screen launches it for this request.
    fun confirmApproval() {
        val details = _uiState.value.details ?: return
        // A new UUID on every call changes the LaunchedEffect key in the screen, and the id checks
        // below ignore results carrying an older id.
        _uiState.update {
            it.copy(
                authenticationRequest = DeviceApprovalAuthenticationRequest(
                    authenticationRequestId = UUID.randomUUID().toString(),
                    title = details.title,
                    subtitle = details.question,
                ),
                errorMessage = null,
            )
        }
    }

    fun onAuthenticationSucceeded(authenticationRequestId: String) {
        // A result for an id that is no longer current, for example after the request was replaced
        // or cleared, changes nothing.
        if (_uiState.value.authenticationRequest?.authenticationRequestId != authenticationRequestId) return
        // Cleared before submitting, so the same request id cannot start a second submission.
        _uiState.update { it.copy(authenticationRequest = null) }
        submitDecision(decision = "APPROVE", rejectionReason = null)
    }

    fun onAuthenticationCancelled(authenticationRequestId: String) {
        // Cancelling leaves details and payload in place, so the user can press approve again
        // without re-entering the code.
        onAuthenticationFailed(authenticationRequestId, "אימות נעילת המכשיר בוטל. הבקשה לא אושרה ולא נדחתה.")
    }

    fun onAuthenticationFailed(authenticationRequestId: String, message: String) {
        if (_uiState.value.authenticationRequest?.authenticationRequestId != authenticationRequestId) return
        _uiState.update { it.copy(authenticationRequest = null, errorMessage = message) }
    }

    fun reject(rejectionReason: String) {
        // A blank reason is sent as null; "  " becomes null.
        submitDecision(decision = "REJECT", rejectionReason = rejectionReason.trim().ifBlank { null })
    }

    private fun submitDecision(decision: String, rejectionReason: String?) {
        val details = _uiState.value.details ?: return
        val payload = signaturePayload
        // Reached when no verification succeeded since the last decision, because the payload is
        // cleared after each successful submission.
        if (payload.isNullOrBlank()) {
            _uiState.update { it.copy(errorMessage = "חסרים פרטי האימות של הבקשה. יש להזין שוב את קוד ההתאמה.") }
            return
        }
        _uiState.update { it.copy(isSubmittingDecision = true, errorMessage = null) }
        viewModelScope.launch {
            try {
                AuthRepository.init(appContext)
                // Ensures this device's key pair exists before signing the exact payload string
                // the server supplied.
                CryptoManager.generateKeyPairIfNeeded()
                val response = api.submitDeviceApprovalDecision(
                    AuthRepository.getTrustedDeviceToken(appContext),
                    DeviceApprovalDecisionRequest(
                        device_id = DeviceIdentityProvider.getOrCreateDeviceId(appContext),
                        request_id = details.requestId,
                        request_type = details.requestType,
                        decision = decision,
                        signature = CryptoManager.signData(payload),
                        rejection_reason = rejectionReason,
                    )
                )
                val body = response.body()
                if (!response.isSuccessful || body == null || !body.success) {
                    throw IllegalStateException(
                        body?.message?.takeIf { it.isNotBlank() }
                            ?: errorMessage(response, "לא ניתן לשלוח את ההחלטה על הבקשה.")
                    )
                }
                // Cleared only after success; after a failure the payload and details stay, so the
                // decision can be retried.
                signaturePayload = null
                _uiState.update {
                    it.copy(
                        isSubmittingDecision = false,
                        details = null,
                        result = DeviceApprovalDecisionResult(
                            body.message?.takeIf { message -> message.isNotBlank() }
                                ?: if (decision == "APPROVE") "הבקשה אושרה. המכשיר החדש ימשיך בתהליך." else "הבקשה נדחתה."
                        ),
                    )
                }
                // Reloads in the same coroutine without the spinner. loadPendingRequests catches
                // its own errors, so a failed reload leaves the result dialog in place.
                loadPendingRequests(showRefreshing = false)
            } catch (error: Exception) {
                // Details stay on failure, so the verified request remains on screen for another
                // attempt.
                _uiState.update {
                    it.copy(isSubmittingDecision = false, errorMessage = error.message ?: "לא ניתן לשלוח את ההחלטה על הבקשה.")
                }
            }
        }
    }

    fun dismissResult() {
        _uiState.update { it.copy(result = null) }
    }

    fun dismissError() {
        _uiState.update { it.copy(errorMessage = null) }
    }

    // The server's own message from an error body, when it sent one.
    private fun errorMessage(response: Response<*>, fallback: String): String =
        runCatching {
            // The error body is read as JSON. Text that is not JSON throws inside runCatching, and
            // a missing key gives "", so both fall back. {"message":"expired"} gives "expired".
            JSONObject(response.errorBody()?.string().orEmpty()).optString("message")
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: fallback

    override fun onCleared() {
        // Stops the loop explicitly; viewModelScope is also cancelled when the view model is
        // cleared.
        stopPolling()
        super.onCleared()
    }

    private companion object {
        /**
         * Five seconds between the end of one background load and the start of the next.
         */
        const val POLL_INTERVAL_MS = 5_000L
    }
}
