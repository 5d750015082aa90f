/*
 * Handles phone-state broadcasts in two ways: an IDLE state ends the outgoing and local call work,
 * and a RINGING call from the stored gateway number triggers one confirmation. The pending request
 * lives in a prefs file written by the companion's save functions, each of which clears it first,
 * so only one request is stored at a time. onReceive filters the call and marks the request as
 * confirming, then confirmFlashCall chooses the endpoint by verification_context in a coroutine
 * kept alive by goAsync. A successful REGISTRATION confirmation is copied to a second prefs file,
 * which the companion reads back and clears.
 */
package com.solrodor.deepfakeapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.telephony.TelephonyManager
import android.util.Log
import androidx.core.content.ContextCompat
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ConfirmDeviceAdditionFlashCallRequest
import com.solrodor.deepfakeapp.network.ConfirmDeviceReplacementFlashCallRequest
import com.solrodor.deepfakeapp.network.ConfirmFlashCallPhoneVerificationRequest
import com.solrodor.deepfakeapp.network.ConfirmPhoneBindingFlashCallRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Flash-call verification: the server rings this phone from its gateway number. The pending
 * request (prefs "phone_verification_state", written here or by the phone-binding and
 * device-replacement flows) is confirmed to the server when a call from that gateway number rings
 * before the request expires; the user need not answer. When the cellular call ends (IDLE), the
 * outgoing heartbeats stop, the cellular attempts are cleared and the overlay service ends its
 * local sessions.
 */
class IncomingCallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != TelephonyManager.ACTION_PHONE_STATE_CHANGED) return
        // Only the state extra decides what happens; other states such as OFFHOOK are ignored.
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) == TelephonyManager.EXTRA_STATE_IDLE) {
            OutgoingVerificationManager.stopAllOutgoingHeartbeats()
            // A redial of the same number is a new call, not a join of the ended one.
            OutgoingVerificationAttemptState.clearChannel("CELLULAR", "CELLULAR_CALL_IDLE")
            // The end intent is sent only while the service is running, so this path never starts
            // the foreground service.
            if (CallOverlayService.running) {
                ContextCompat.startForegroundService(
                    context,
                    Intent(context, CallOverlayService::class.java)
                        .setAction(CallOverlayService.ACTION_END_SESSION_LOCAL)
                        .putExtra("communication_channel", "CELLULAR")
                        .putExtra("end_reason", "CELLULAR_CALL_IDLE")
                )
            }
            return
        }
        if (intent.getStringExtra(TelephonyManager.EXTRA_STATE) != TelephonyManager.EXTRA_STATE_RINGING) return
        // The incoming-number extra is deprecated and depends on call-log permission. Without a
        // number nothing is confirmed.
        @Suppress("DEPRECATION")
        val incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)?.takeIf { it.isNotBlank() } ?: return
        val appContext = context.applicationContext
        val prefs = appContext.getSharedPreferences(PHONE_VERIFICATION_PREFS, Context.MODE_PRIVATE)
        // A pending request needs both an id and a gateway number.
        val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
        val gatewayPhone = prefs.getString("gateway_phone_number", null).orEmpty()
        if (requestId.isBlank() || gatewayPhone.isBlank()) return
        // A missing expiry reads as 0, so stored state without one counts as expired.
        if (System.currentTimeMillis() > prefs.getLong("expires_at_ms", 0L)) {
            Log.e(TAG, "Flash call state expired request=$requestId")
            return
        }
        // Example: "+972 52 000 0000" and "052-0000000" both reduce to "520000000" and match.
        // Numbers with fewer than nine digits are compared whole.
        if (comparablePhone(incomingNumber) != comparablePhone(gatewayPhone)) return
        // One confirmation per request, however often the gateway call rings.
        if (prefs.getString("confirming_request_id", null) == requestId) return
        // Marked before the network call, so a second ring while the call is in flight returns at
        // the check above. A failure clears the mark so the next ring can try again.
        prefs.edit().putString("confirming_request_id", requestId).apply()

        // goAsync keeps the broadcast alive until finish runs in the finally block, whatever the
        // outcome.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                confirmFlashCall(appContext, prefs, requestId, incomingNumber)
            } catch (e: Exception) {
                Log.e(TAG, "Flash call confirmation failed request=$requestId", e)
                prefs.edit().remove("confirming_request_id").apply()
            } finally {
                pending.finish()
            }
        }
    }

    /**
     * The other request fields are read from prefs when the confirmation runs. Missing values are
     * sent as empty strings.
     */
    private suspend fun confirmFlashCall(context: Context, prefs: SharedPreferences, requestId: String, callerPhone: String) {
        val api = ApiClient.getApiService(context)
        val phoneNumber = prefs.getString("phone_number", null).orEmpty()
        val deviceId = prefs.getString("device_id", null).orEmpty()
        val nonce = prefs.getString("nonce", null).orEmpty()
        // No stored context means LOGIN, which takes the plain phone-verification endpoint like
        // any context not listed.
        val verificationContext = prefs.getString("verification_context", null) ?: "LOGIN"
        // DEVICE_ADDITION sends the stored request id as verification_request_id and its own
        // addition id as request_id; the other branches send the stored request id as request_id.
        val response = when (verificationContext) {
            "PHONE_BINDING_ADD" -> api.confirmPhoneBindingFlashCall(
                ConfirmPhoneBindingFlashCallRequest(
                    binding_request_id = prefs.getString("binding_request_id", null).orEmpty(),
                    request_id = requestId,
                    phone_number = phoneNumber,
                    caller_phone = callerPhone,
                    device_id = deviceId,
                    nonce = nonce
                )
            )
            "DEVICE_ADDITION" -> api.confirmDeviceAdditionFlashCall(
                ConfirmDeviceAdditionFlashCallRequest(
                    request_id = prefs.getString("device_addition_request_id", null).orEmpty(),
                    request_token = prefs.getString("device_addition_token", null).orEmpty(),
                    verification_request_id = requestId,
                    phone_number = phoneNumber,
                    caller_phone = callerPhone,
                    device_id = deviceId,
                    nonce = nonce
                )
            )
            "DEVICE_REPLACEMENT" -> api.confirmDeviceReplacementFlashCall(
                ConfirmDeviceReplacementFlashCallRequest(
                    device_replacement_request_id = prefs.getString("device_replacement_request_id", null).orEmpty(),
                    device_replacement_token = prefs.getString("device_replacement_token", null).orEmpty(),
                    request_id = requestId,
                    phone_number = phoneNumber,
                    caller_phone = callerPhone,
                    device_id = deviceId,
                    nonce = nonce
                )
            )
            else -> api.confirmFlashCallPhoneVerification(
                ConfirmFlashCallPhoneVerificationRequest(
                    request_id = requestId,
                    phone_number = phoneNumber,
                    caller_phone = callerPhone,
                    device_id = deviceId,
                    nonce = nonce
                )
            )
        }
        Log.e(TAG, "Flash call confirmed context=$verificationContext request=$requestId code=${response.code()}")
        // A rejected confirmation frees the request for another ring, as onReceive does after an
        // exception. After a success confirming_request_id stays set, so later rings of the same
        // request are ignored.
        if (!response.isSuccessful) {
            prefs.edit().remove("confirming_request_id").apply()
            return
        }
        // A confirmed registration number is kept until the registration completes.
        if (verificationContext == "REGISTRATION") {
            // Stored in a separate file, so clearing or replacing the pending flash-call state
            // leaves this entry in place.
            context.getSharedPreferences(REGISTRATION_CONTINUATION_PREFS, Context.MODE_PRIVATE).edit()
                .putString("phone_number", phoneNumber)
                .putString("request_id", requestId)
                .putString("device_id", deviceId)
                .apply()
        }
    }

    companion object {
        private const val TAG = "FLASH_CALL"
        private const val PHONE_VERIFICATION_PREFS = "phone_verification_state"
        private const val REGISTRATION_CONTINUATION_PREFS = "pending_registration_continuation"

        /**
         * The last nine digits identify an Israeli number in its local (0...) and +972 forms alike.
         */
        private fun comparablePhone(phone: String): String = phone.filter { it.isDigit() }.takeLast(9)

        /**
         * clear() first drops any earlier request, with its confirming mark and the fields of
         * other contexts, so the new request can be confirmed. All string values are trimmed.
         */
        fun savePendingPhoneVerificationState(
            context: Context,
            requestId: String,
            userPhone: String,
            gatewayPhone: String,
            deviceId: String,
            nonce: String,
            expiresAtMs: Long,
            verificationContext: String = "LOGIN"
        ) {
            context.getSharedPreferences(PHONE_VERIFICATION_PREFS, Context.MODE_PRIVATE).edit()
                .clear()
                .putString("request_id", requestId.trim())
                .putString("verification_context", verificationContext)
                .putString("phone_number", userPhone.trim())
                .putString("gateway_phone_number", gatewayPhone.trim())
                .putString("device_id", deviceId.trim())
                .putString("nonce", nonce.trim())
                .putLong("expires_at_ms", expiresAtMs)
                .apply()
        }

        /**
         * Stores the verification request under request_id, which onReceive matches, and stores
         * the addition request and its token separately for the DEVICE_ADDITION branch.
         */
        fun savePendingDeviceAdditionFlashCallState(
            appContext: Context,
            requestId: String,
            requestToken: String,
            verificationRequestId: String,
            phoneNumber: String,
            gatewayPhoneNumber: String,
            deviceId: String,
            nonce: String,
            expiresAtMs: Long
        ) {
            appContext.getSharedPreferences(PHONE_VERIFICATION_PREFS, Context.MODE_PRIVATE).edit()
                .clear()
                .putString("request_id", verificationRequestId.trim())
                .putString("device_addition_request_id", requestId.trim())
                .putString("device_addition_token", requestToken.trim())
                .putString("verification_context", "DEVICE_ADDITION")
                .putString("phone_number", phoneNumber.trim())
                .putString("gateway_phone_number", gatewayPhoneNumber.trim())
                .putString("device_id", deviceId.trim())
                .putString("nonce", nonce.trim())
                .putLong("expires_at_ms", expiresAtMs)
                .apply()
        }

        fun clearPendingPhoneVerificationState(context: Context, reason: String) {
            context.getSharedPreferences(PHONE_VERIFICATION_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
            Log.e(TAG, "Pending phone verification cleared reason=$reason")
        }

        /**
         * Returns null unless both the phone number and the request id are non-blank; the device
         * id may be empty.
         */
        fun readPendingRegistrationContinuation(context: Context): PendingRegistrationContinuation? {
            val prefs = context.getSharedPreferences(REGISTRATION_CONTINUATION_PREFS, Context.MODE_PRIVATE)
            val phoneNumber = prefs.getString("phone_number", null)?.takeIf { it.isNotBlank() } ?: return null
            val requestId = prefs.getString("request_id", null)?.takeIf { it.isNotBlank() } ?: return null
            return PendingRegistrationContinuation(
                phoneNumber = phoneNumber,
                requestId = requestId,
                deviceId = prefs.getString("device_id", null).orEmpty()
            )
        }

        fun clearPendingRegistrationContinuation(context: Context, reason: String) {
            context.getSharedPreferences(REGISTRATION_CONTINUATION_PREFS, Context.MODE_PRIVATE).edit().clear().apply()
            Log.e(TAG, "Pending registration continuation cleared reason=$reason")
        }
    }
}
