package com.solrodor.deepfakeapp.profile

import android.app.Application
import android.content.Context
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import retrofit2.Response

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        private const val TAG = "ProfileViewModel"
    }

    private val appContext = application.applicationContext

    private val _uiState = MutableStateFlow(ProfileUiState())
    val uiState: StateFlow<ProfileUiState> = _uiState.asStateFlow()

    private var phoneBindingStatusPollingJob: Job? = null

    private fun restoreFlashCallStateIfAvailable(
        request: PhoneBindingPendingUiModel
    ) {
        val status = request.status.uppercase(Locale.US)

        if (status != "FLASH_CALL_PENDING") return

        val verificationRequestId = request.phoneVerificationRequestId ?: return
        val gatewayPhoneNumber = request.gatewayPhoneNumber ?: return
        val nonce = request.flashCallNonce ?: return

        // Restores state only when every flash-call field is present and non-blank, so a partial
        // record never replaces the stored pending state.
        if (verificationRequestId.isBlank() || gatewayPhoneNumber.isBlank() || nonce.isBlank()) return

        savePendingPhoneBindingFlashCallState(
            bindingRequestId = request.requestId,
            phoneVerificationRequestId = verificationRequestId,
            phoneNumber = request.phoneNumber,
            gatewayPhoneNumber = gatewayPhoneNumber,
            deviceId = request.deviceId,
            nonce = nonce,
            expiresAt = request.flashCallExpiresAt.orEmpty()
        )
    }

    private fun savePendingPhoneBindingFlashCallState(
        bindingRequestId: String,
        phoneVerificationRequestId: String,
        phoneNumber: String,
        gatewayPhoneNumber: String,
        deviceId: String,
        nonce: String,
        expiresAt: String
    ) {
        // The server deadline is used only when it is earlier than the local 20-second window.
        val clientDeadline = System.currentTimeMillis() + 20_000L
        val serverDeadline = parseServerTimestampMillis(expiresAt)
            .takeIf { it > 0L }
        // For example, if the server expiry is 60 seconds away, the stored deadline is the local
        // 20-second window. If the server expiry is 5 seconds away, that earlier value wins. An
        // unparseable or blank expiry gives 0 and falls back to the local window.
        val effectiveDeadline = serverDeadline
            ?.let { minOf(it, clientDeadline) }
            ?: clientDeadline

        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)

        // Writes the whole pending state in one edit so readers never see a mix of old and new
        // request ids. Removing confirming_request_id drops any confirmation left over from an
        // earlier request.
        prefs.edit()
            .putString("request_id", phoneVerificationRequestId.trim())
            .putString("binding_request_id", bindingRequestId.trim())
            .putString("verification_context", "PHONE_BINDING_ADD")
            .putString("phone_number", phoneNumber.normalizePhoneForServer())
            .putString("gateway_phone_number", gatewayPhoneNumber.normalizePhoneForServer())
            .putString("device_id", deviceId.trim())
            .putString("nonce", nonce.trim())
            .putLong("expires_at_ms", effectiveDeadline)
            .remove("confirming_request_id")
            .apply()

        Log.i(
            TAG,
            "Saved phone-binding Flash Call state bindingRequest=$bindingRequestId " +
                "verificationRequest=$phoneVerificationRequestId"
        )
    }

    private fun resolvePhoneBindingFlashCallDeadlineAtMs(
        requestId: String
    ): Long {
        val normalizedRequestId = requestId.trim()
        val fallbackDeadline = System.currentTimeMillis() + 20_000L

        val phoneBindingFlow = _uiState.value.phoneBindingFlow
        val stateDeadline = if (phoneBindingFlow.requestId?.trim() == normalizedRequestId) {
            parseServerTimestampMillis(phoneBindingFlow.flashCallExpiresAt)
        } else {
            0L
        }

        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)
        val storedDeadline = if (
            prefs.getString("binding_request_id", null).orEmpty().trim() == normalizedRequestId
        ) {
            prefs.getLong("expires_at_ms", 0L)
        } else {
            0L
        }

        // Picks the earliest positive deadline among the UI state, the stored preferences and the
        // 20-second fallback. Sources whose request id does not match count as 0 and are dropped,
        // so the result is never later than now plus 20 seconds.
        return listOf(stateDeadline, storedDeadline, fallbackDeadline)
            .filter { it > 0L }
            .minOrNull() ?: fallbackDeadline
    }

    private fun clearPendingPhoneBindingFlashCallState(
        requestId: String,
        reason: String
    ) {
        val prefs = appContext.getSharedPreferences("phone_verification_state", Context.MODE_PRIVATE)
        val storedRequestId = prefs.getString("binding_request_id", null).orEmpty().trim()

        // Clears only when nothing is bound or the stored binding matches this request, so
        // clearing a stale request does not wipe a newer pending one. clear() removes every key in
        // this preferences file, not just the binding keys.
        if (storedRequestId.isBlank() || storedRequestId == requestId.trim()) {
            prefs.edit().clear().apply()
            Log.i(
                TAG,
                "Cleared phone-binding Flash Call state request=$requestId reason=$reason"
            )
        }
    }

    private fun currentDeviceId(): String {
        return try {
            DeviceIdentityProvider.getOrCreateDeviceId(appContext).trim()
        } catch (error: Exception) {
            Log.e(TAG, "Unable to resolve current device id", error)
            ""
        }
    }

    private fun String?.normalizePhoneForServer(): String {
        val raw = this.orEmpty().trim()
        var cleaned = raw.replace(Regex("[^0-9+]"), "")
        // Input with no digits or "+" normalizes to an empty string instead of a bare "+".
        if (cleaned.isBlank()) return ""

        val hasPlus = cleaned.startsWith("+")
        val digits = cleaned.filter { it.isDigit() }

        // The rules run in order. An explicit "+" keeps the digits as they are. A leading 972 only
        // gains "+". A national leading 0 becomes +972. For example, "050-123 4567" becomes
        // "+972501234567". A lone "0" falls to the last branch and becomes "+0".
        return when {
            hasPlus -> "+$digits"
            digits.startsWith("972") -> "+$digits"
            digits.startsWith("0") && digits.length > 1 -> "+972" + digits.substring(1)
            else -> "+$digits"
        }
    }

    private fun displayPhoneForUser(phone: String?): String {
        val normalized = phone.normalizePhoneForServer()
        // Only numbers that normalize to +9725 followed by 8 digits are shown in local form, so
        // "+972501234567" displays as "0501234567". Anything else is shown as the trimmed raw
        // input.
        return if (Regex("^\\+9725\\d{8}$").matches(normalized)) {
            "0" + normalized.removePrefix("+972")
        } else {
            phone.orEmpty().trim()
        }
    }

    private fun isValidIsraeliMobileNumber(phone: String): Boolean {
        return Regex("^\\+9725\\d{8}$").matches(phone)
    }

    private fun parseServerTimestampMillis(value: String?): Long {
        val raw = value.orEmpty().trim()
        if (raw.isBlank()) return 0L

        // Numeric values below 10^10 are treated as epoch seconds.
        raw.toLongOrNull()?.let { epoch ->
            return if (epoch < 10_000_000_000L) epoch * 1000L else epoch
        }

        val formats = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX"
        )

        // Tries the fractional-seconds pattern first, then the plain one. Strict parsing rejects
        // partial matches, and any parse failure falls through to the next pattern, then to 0.
        formats.forEach { pattern ->
            try {
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                formatter.isLenient = false
                val date: Date? = formatter.parse(raw)
                if (date != null) return date.time
            } catch (_: Exception) {
            }
        }

        return 0L
    }

    private fun normalizeUserFacingMessage(message: String?): String? {
        val clean = message?.trim() ?: return null
        if (clean.isBlank()) return null
        // Strips a single trailing period but keeps ellipses, so truncated text still reads as
        // truncated.
        return if (!clean.endsWith("...") && !clean.endsWith("…")) {
            clean.removeSuffix(".").trimEnd()
        } else {
            clean
        }
    }

    private fun Response<*>.responseErrorMessage(fallback: String): String {
        val body = try {
            errorBody()?.string().orEmpty().trim()
        } catch (_: Exception) {
            ""
        }

        if (body.isNotBlank()) {
            try {
                val json = JSONObject(body)
                val message = json.optString("message").trim()
                val details = json.optString("details").trim()
                val code = json.optString("code").trim()

                // These known codes map to fixed Hebrew messages ahead of any server message. The
                // remaining fallbacks are message, then details, then the code appended to the
                // fallback.
                when (code) {
                    "PHONE_NUMBER_BELONGS_TO_ANOTHER_USER" ->
                        return "מספר טלפון זה משויך למשתמש אחר ולא ניתן להוסיף אותו"

                    "PHONE_ALREADY_BOUND_TO_DEVICE" ->
                        return "מספר טלפון זה כבר משויך למכשיר הנוכחי"

                    "PHONE_NUMBER_BOUND_TO_ANOTHER_ACTIVE_DEVICE" ->
                        return "מספר טלפון זה משויך לטלפון אחר בחשבונך. יש להמשיך בתהליך העברת המספר"
                }

                if (message.isNotBlank()) {
                    return normalizeUserFacingMessage(message) ?: fallback
                }

                if (details.isNotBlank()) {
                    return normalizeUserFacingMessage(details) ?: fallback
                }

                if (code.isNotBlank()) {
                    return "$fallback ($code)"
                }
            } catch (_: Exception) {
                // A body that is not JSON is appended to the fallback only if it is at most 240
                // characters. Longer bodies fall through to the HTTP status message.
                if (body.length <= 240) return "$fallback $body"
            }
        }

        return normalizeUserFacingMessage("$fallback (HTTP ${code()})") ?: fallback
    }

    private fun phoneBindingStatusMessage(
        status: String,
        serverMessage: String?,
        failureReason: String?
    ): String {
        val cleanServerMessage = normalizeUserFacingMessage(serverMessage)
        // A non-blank server message always overrides the local status text.
        if (cleanServerMessage != null) return cleanServerMessage

        return when (status.uppercase(Locale.US)) {
            "COMPLETED" -> "מספר הטלפון נוסף ואומת בהצלחה"
            "FAILED" -> failureReason?.takeIf { it.isNotBlank() } ?: "תהליך הוספת המספר נכשל"
            "CANCELLED" -> "הבקשה נמחקה"
            "EXPIRED" -> "תוקף בקשת הוספת המספר פג"
            "DEVICE_CHALLENGE_ISSUED" -> "בודק שהפעולה מתבצעת מהטלפון שלך"
            "EMAIL_CONFIRMATION_PENDING" -> "שיחת האימות אושרה. נדרש אישור סופי מתוך האפליקציה"
            "ACTION_REQUIRED" -> "זוהה מספר שאינו משויך לטלפון זה. נדרשת פעולה כדי להוסיף או להעביר אותו"
            "FLASH_CALL_PENDING" -> "ממתין לשיחת האימות הקצרה. אין צורך לענות לשיחה"
            "TRANSFER_REQUIRED" -> "המספר אומת וממתין לאישור מהטלפון הקודם, או לאישור נוסף אם אין אליו גישה"
            "FINAL_DEVICE_CONFIRMATION_PENDING" -> "נדרש אישור נוסף מהטלפון כדי להשלים את הפעולה"
            else -> failureReason?.takeIf { it.isNotBlank() } ?: "תהליך הוספת המספר נמצא בבדיקה"
        }
    }

    override fun onCleared() {
        // Stops status polling before the ViewModel scope is torn down.
        phoneBindingStatusPollingJob?.cancel()
        phoneBindingStatusPollingJob = null
        super.onCleared()
    }
}
