package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.WhatsAppVerificationMessage
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.WhatsAppDeviceAddStartRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a fresh device-add verification: checks that WhatsApp is installed, wires up the
// result actions, and then starts the device-add request on the server.
private fun startFreshDeviceAddVerification(
    context: Context,
    scope: CoroutineScope,
    errorMessage: MutableState<String?>,
    deviceAddTimeoutPending: MutableState<PendingWhatsAppDeviceAdd?>,
    onBack: () -> Unit,
    retryableDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    pendingDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    completingDeviceAdd: MutableState<Boolean>,
    api: ApiService,
    successMessage: MutableState<String?>,
    crypto: WhatsAppAccountCrypto,
    addingAccountId: MutableState<String?>,
    accountId: String,
    phone: String,
) {
    if (!WhatsAppVerificationMessage.isWhatsAppInstalled(context)) {
        setErrorMessage(errorMessage, "לא ניתן למצוא את אפליקציית וואטסאפ במכשיר")
        return
    }

    // The first action restarts verification from scratch with the same arguments, the second
    // abandons it and navigates back, and the third only clears local state after completion.
    WhatsAppVerificationMessage.configureResultActions(
        {
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            startFreshDeviceAddVerification(
                context,
                scope,
                errorMessage,
                deviceAddTimeoutPending,
                onBack,
                retryableDeviceAdd,
                pendingDeviceAdd,
                completingDeviceAdd,
                api,
                successMessage,
                crypto,
                addingAccountId,
                accountId,
                phone,
            )
        },
        {
            // The retryable request is read before the state is reset, because the reset would
            // otherwise lose the id needed for the server-side cancel.
            val currentPending = getRetryableDeviceAdd(retryableDeviceAdd)
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setCompletingDeviceAdd(completingDeviceAdd, false)
            clearPendingWhatsAppDeviceAdd(context)
            WhatsAppVerificationMessage.clearResultActions()
            if (currentPending != null) {
                // The cancel runs in the background and its failure is ignored, so leaving the
                // screen never waits on the network.
                scope.launch {
                    try { api.cancelWhatsAppDeviceAdd(currentPending.requestId) } catch (_: Exception) {}
                }
            }
            onBack()
        },
        {
            setSuccessMessage(successMessage, null)
            clearPendingWhatsAppDeviceAdd(context)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
            setCompletingDeviceAdd(completingDeviceAdd, false)
            WhatsAppVerificationMessage.clearResultActions()
        },
    )

    // The whole start runs in one coroutine so that the in-flight marker set first is always
    // cleared by the finally block, even on an early return or an exception.
    scope.launch {
        setAddingAccountId(addingAccountId, accountId)
        setDeviceAddTimeoutPending(deviceAddTimeoutPending, null)
        setErrorMessage(errorMessage, null)
        try {
            // A request left over from an earlier attempt is cancelled before a new one starts, so
            // the server never holds two open device-add requests for this account; a failed
            // cancel is ignored and does not block the new attempt.
            val previousPending = getRetryableDeviceAdd(retryableDeviceAdd)
            if (previousPending != null) {
                try { api.cancelWhatsAppDeviceAdd(previousPending.requestId) } catch (_: Exception) {}
            }
            clearPendingWhatsAppDeviceAdd(context)
            setRetryableDeviceAdd(retryableDeviceAdd, null)
            setPendingDeviceAdd(pendingDeviceAdd, null)

            val publicKey = crypto.getPublicKeyPem(phone)
            val response = api.startWhatsAppDeviceAdd(
                accountId,
                WhatsAppDeviceAddStartRequest(publicKey),
            )
            val body = response.body()
            if (!response.isSuccessful || body == null) {
                // An error body that is missing or unreadable still yields a message, since the
                // code is derived from a possibly null string.
                val code = apiErrorCode(response.errorBody()?.string())
                setErrorMessage(errorMessage, whatsappEnrollmentErrorMessage(code))
                return@launch
            }

            val pending = PendingWhatsAppDeviceAdd(
                requestId = body.requestId,
                accountId = body.accountId,
                phone = body.phone,
                nonce = body.nonce,
                signaturePayload = body.signaturePayload,
                expiresAt = body.expiresAt,
            )
            // The pending request is persisted before WhatsApp is opened, so it is still known if
            // the app is left or killed while the user is in WhatsApp.
            savePendingWhatsAppDeviceAdd(context, pending)
            setPendingDeviceAdd(pendingDeviceAdd, pending)
            Log.i("VeriFroWhatsAppVerify", "DEVICE_ADD_START requestId=${pending.requestId}")
            val opened = WhatsAppVerificationMessage.openVerificationMessage(context, pending.requestId, pending.phone)
            // On success the pending state is kept on purpose; it is cleared only by one of the
            // result actions.
            if (opened) {
                return@launch
            }

            // WhatsApp could not be opened: withdraw the request on the server.
            try { api.cancelWhatsAppDeviceAdd(pending.requestId) } catch (_: Exception) {}
            clearPendingWhatsAppDeviceAdd(context)
            setPendingDeviceAdd(pendingDeviceAdd, null)
            setErrorMessage(errorMessage, "לא ניתן לפתוח את WhatsApp")
        } catch (e: Exception) {
            Log.e("VeriFroWhatsAppVerify", "DEVICE_ADD_START_FAILED", e)
            setErrorMessage(errorMessage, "לא ניתן להתחיל כרגע את תהליך אימות המכשיר")
        } finally {
            setAddingAccountId(addingAccountId, null)
        }
    }
}
