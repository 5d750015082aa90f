package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.WhatsAppEnrollmentStartRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val WHATSAPP_ACCOUNT_TAG = "VeriFroWhatsAppVerify"

// Starts a new enrollment for rawPhone: registers the retry/cancel/success actions of the
// verification message and runs the start request on scope.
private fun startFreshEnrollmentVerification(
    context: Context,
    scope: CoroutineScope,
    api: ApiService,
    phoneInput: MutableState<String>,
    crypto: WhatsAppAccountCrypto,
    errorMessage: MutableState<String?>,
    pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingStatus: MutableState<String?>,
    retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    successMessage: MutableState<String?>,
    startingEnrollment: MutableState<Boolean>,
    onVerificationSuccess: () -> Unit,
    onBack: () -> Unit,
    rawPhone: String
) {
    // Checked before any action is registered or request sent, so a missing WhatsApp leaves no
    // server-side enrollment.
    if (!WhatsAppVerificationMessage.isWhatsAppInstalled(context)) {
        errorMessage.value = "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר"
        return
    }

    // The actions capture the same state holders and rawPhone, so a retry repeats this whole
    // start, including re-registering these actions, with the original input.
    WhatsAppVerificationMessage.configureResultActions(
        onRetry = {
            enrollmentTimeoutPending.value = null
            startFreshEnrollmentVerification(
                context = context,
                scope = scope,
                api = api,
                phoneInput = phoneInput,
                crypto = crypto,
                errorMessage = errorMessage,
                pendingEnrollment = pendingEnrollment,
                pendingStatus = pendingStatus,
                retryableEnrollment = retryableEnrollment,
                enrollmentTimeoutPending = enrollmentTimeoutPending,
                successMessage = successMessage,
                startingEnrollment = startingEnrollment,
                onVerificationSuccess = onVerificationSuccess,
                onBack = onBack,
                rawPhone = rawPhone
            )
        },
        onCancel = {
            val stale = retryableEnrollment.value
            enrollmentTimeoutPending.value = null
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            clearPendingWhatsAppEnrollment(context)
            WhatsAppVerificationMessage.clearResultActions()
            if (stale != null) {
                // The server cancel runs in the background; onBack is called right away without
                // waiting for it, and its failure is ignored.
                scope.launch {
                    try {
                        api.cancelWhatsAppAccountEnrollment(stale.requestId)
                    } catch (error: Exception) {
                        // Cancellation failures are ignored
                    }
                }
            }
            onBack()
        },
        onSuccess = {
            successMessage.value = null
            clearPendingWhatsAppEnrollment(context)
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            enrollmentTimeoutPending.value = null
            WhatsAppVerificationMessage.clearResultActions()
            onVerificationSuccess()
        }
    )

    // Runs off the caller's thread; startingEnrollment is set here and always reset in finally, so
    // every early return or exception clears it.
    scope.launch {
        startingEnrollment.value = true
        enrollmentTimeoutPending.value = null
        errorMessage.value = null
        try {
            val phone = crypto.normalizeWhatsAppPhone(rawPhone)
            // A retry may begin while an earlier enrollment is still held; it is cancelled on the
            // server before a new one starts, and a failed cancel does not stop the new start.
            retryableEnrollment.value?.let { stale ->
                try {
                    api.cancelWhatsAppAccountEnrollment(stale.requestId)
                } catch (error: Exception) {
                    // Cancellation failures are ignored
                }
            }
            clearPendingWhatsAppEnrollment(context)
            retryableEnrollment.value = null
            pendingEnrollment.value = null
            pendingStatus.value = null
            // Normalization runs first, so an IllegalArgumentException from it lands in the
            // invalid-number branch before any state is cleared or request sent.
            val publicKey = crypto.getPublicKeyPem(phone)
            val response = api.startWhatsAppAccountEnrollment(
                WhatsAppEnrollmentStartRequest(phone, publicKey)
            )
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                errorMessage.value = whatsappEnrollmentErrorMessage(
                    apiErrorCode(response.errorBody()?.string())
                )
                return@launch
            }
            val pending = PendingWhatsAppEnrollment(
                body.requestId,
                body.phone,
                body.nonce,
                body.signaturePayload,
                body.expiresAt
            )
            // Saved before WhatsApp is opened, so the pending request outlives the process if the
            // app is killed while the user is in WhatsApp.
            savePendingWhatsAppEnrollment(context, pending)
            pendingEnrollment.value = pending
            pendingStatus.value = "PENDING_OBSERVATION"
            // Cleared only after the server accepted the start; on failure the typed number stays
            // for correction.
            phoneInput.value = ""
            Log.i(WHATSAPP_ACCOUNT_TAG, "ACCOUNT_START requestId=${pending.requestId}")
            // When observerReady is false or the message cannot be opened, the request is
            // cancelled on the server and the saved and in-memory pending state are dropped, so
            // nothing waits on an enrollment that can't complete.
            if (body.observerReady) {
                if (!WhatsAppVerificationMessage.openVerificationMessage(
                        context,
                        pending.requestId,
                        pending.phone
                    )
                ) {
                    try {
                        api.cancelWhatsAppAccountEnrollment(pending.requestId)
                    } catch (error: Exception) {
                        // Cancellation failures are ignored
                    }
                    clearPendingWhatsAppEnrollment(context)
                    pendingEnrollment.value = null
                    pendingStatus.value = null
                    errorMessage.value = "לא ניתן לפתוח את WhatsApp"
                }
            } else {
                try {
                    api.cancelWhatsAppAccountEnrollment(pending.requestId)
                } catch (error: Exception) {
                    // Cancellation failures are ignored
                }
                clearPendingWhatsAppEnrollment(context)
                pendingEnrollment.value = null
                pendingStatus.value = null
                errorMessage.value = "מכשיר האימות אינו זמין כרגע. נסה שוב"
            }
        } catch (error: IllegalArgumentException) {
            errorMessage.value = "מספר הוואטסאפ אינו תקין"
        } catch (error: Exception) {
            Log.e(WHATSAPP_ACCOUNT_TAG, "ACCOUNT_START_FAILED", error)
            errorMessage.value = "לא ניתן להתחיל כרגע את אימות הוואטסאפ"
        } finally {
            startingEnrollment.value = false
        }
    }
}
