package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class DeviceAdditionViewModel(
    application: Application
) : AndroidViewModel(application) {
    private val appContext = application.applicationContext

    private val _uiState = MutableStateFlow(DeviceAdditionUiState())
    val uiState: StateFlow<DeviceAdditionUiState> = _uiState
    private fun defaultActions(): List<DeviceActionOptionDto> = listOf(
        DeviceActionOptionDto(
            actionCode = "ADD_ADDITIONAL_DEVICE",
            label = "הוספת טלפון נוסף"
        ),
        DeviceActionOptionDto(
            actionCode = "REPLACE_EXISTING_DEVICE",
            label = "החלפת טלפון קיים"
        )
    )

    private fun isReplacementWorkflow(
        state: DeviceAdditionUiState = _uiState.value
    ): Boolean {
        // Either the server workflow type or the action the user picked marks a replacement; the
        // action check ignores case, the workflow check does not.
        return state.workflowType == "REPLACEMENT" ||
            state.selectedAction.equals("REPLACE_EXISTING_DEVICE", ignoreCase = true)
    }

    private fun isReenrollmentWorkflow(
        state: DeviceAdditionUiState = _uiState.value
    ): Boolean {
        return state.workflowType == "REENROLLMENT" ||
            state.selectedAction.equals("REENROLL_EXISTING_DEVICE", ignoreCase = true)
    }

    private var flashCallDeadlineAtMs: Long? = null
    private var flashCallVerificationRequestId: String? = null
    /**
     * Set once a flash-call window runs out, separately from the active request id, which is
     * cleared.
     */
    private var timedOutFlashCallVerificationRequestId: String? = null

    private fun replacementStepMessage(
        step: DeviceReplacementStep
    ): String = when (step) {
        DeviceReplacementStep.SELECT_SOURCE_DEVICE -> "בחר מכשיר פעיל אחד שברצונך להחליף."
        DeviceReplacementStep.NEW_DEVICE_DETAILS -> "הזן שם למכשיר החדש."
        DeviceReplacementStep.REPLACEMENT_REASON -> "בחר את הסיבה להחלפת המכשיר."
        DeviceReplacementStep.OLD_DEVICE_AVAILABILITY -> "האם המכשיר הישן עדיין נמצא ברשותך וניתן להשתמש בו?\u200f"
        else -> "ממשיך בתהליך החלפת המכשיר."
    }

    private fun formatPhoneForUser(
        phone: String
    ): String {
        val normalized = normalizePhoneForServer(phone)

        // Only a normalized Israeli mobile number (+9725 plus eight digits, thirteen characters)
        // is shown in local form, for example "+972501234567" becomes "0501234567". Anything else
        // is shown normalized, or trimmed raw if normalizing left nothing.
        return if (
            normalized.startsWith("+9725") &&
            normalized.length == 13
        ) {
            "0${normalized.removePrefix("+972")}"
        } else {
            normalized.ifBlank { phone.trim() }
        }
    }

    private fun postDeviceFlowSuccessNotification(
        message: String
    ) {
        val notificationManager = appContext.getSystemService(
            Context.NOTIFICATION_SERVICE
        ) as? NotificationManager ?: return

        val channelId = "verifro_device_flow_result_v1"

        // Channels exist only from API 26. Creating one that already exists is a no-op, so calling
        // this on every post is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    "הודעות פעולה",
                    NotificationManager.IMPORTANCE_DEFAULT
                )
            )
        }

        val notification = NotificationCompat.Builder(appContext, channelId)
            .setSmallIcon(appContext.applicationInfo.icon)
            .setContentTitle("VeriFro")
            .setContentText(message)
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(message)
            )
            .setAutoCancel(true)
            .build()

        // Posting may throw, for example when notification permission is missing. The failure is
        // only logged so the flow goes on without the notification.
        runCatching {
            // The notification with id 92002 is cancelled before this one is posted, so the two
            // never show at the same time.
            notificationManager.cancel(92002)
            notificationManager.notify(
                93102,
                notification
            )
        }.onFailure { failure ->
            Log.w(
                "DEVICE_ADDITION",
                "Unable to post device-flow success notification: ${failure.javaClass.simpleName}"
            )
        }
    }

    private fun normalizePhoneForServer(
        phone: String?
    ): String {
        val cleaned = phone
            .orEmpty()
            .trim()
            .replace(
                Regex("[^0-9+]"),
                ""
            )

        if (cleaned.isBlank()) {
            return ""
        }

        // A number already carrying +972 is returned unchanged, so its length and digits are never
        // checked here.
        if (cleaned.startsWith("+972")) {
            return cleaned
        }

        val digits = cleaned.replace(
            Regex("[^0-9]"),
            ""
        )

        return when {
            digits.startsWith("0") -> {
                "+972${digits.substring(1)}"
            }

            digits.startsWith("972") -> {
                "+$digits"
            }

            // A plus sign with any other country code is kept as cleaned, while a bare number with
            // no prefix comes back as digits only.
            cleaned.startsWith("+") -> {
                cleaned
            }

            else -> {
                digits
            }
        }
    }

    private fun isValidIsraeliMobileNumber(
        phone: String
    ): Boolean {
        return Regex("^\\+9725\\d{8}$").matches(phone)
    }

    private fun parseServerTimestampMillis(
        value: String?
    ): Long {
        val cleaned = value
            .orEmpty()
            .trim()

        if (cleaned.isBlank()) {
            return 0L
        }

        // Numeric values up to 10^10 are taken as seconds, larger ones as milliseconds.
        cleaned.toLongOrNull()?.let { numericValue ->
            return if (numericValue <= 10_000_000_000L) {
                numericValue * 1_000L
            } else {
                numericValue
            }
        }

        // The X patterns are tried before XXX, so both "Z" and "+02:00" offsets are covered.
        // Strict, non-lenient parsing makes a partial match fall through to the next pattern.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX"
        )

        patterns.forEach { pattern ->
            try {
                // A new formatter is built on each attempt because SimpleDateFormat is not
                // thread-safe. Locale.US keeps digit parsing independent of the device locale.
                val formatter = SimpleDateFormat(
                    pattern,
                    Locale.US
                )

                formatter.timeZone = TimeZone.getTimeZone(
                    "UTC"
                )

                formatter.isLenient = false

                val date = formatter.parse(cleaned)
                if (date != null) {
                    return date.time
                }
            } catch (_: Exception) {
                // Try the next supported format.
            }
        }

        // Zero means "no usable timestamp" to callers, for blank, numeric-free and unparseable
        // input alike.
        return 0L
    }

    private fun replacementTerminalStatusMessage(
        status: String,
        failureReason: String?
    ): String {
        return when (status) {
            "FAILED" -> failureReason
                ?.takeIf { it.isNotBlank() }
                ?: "בקשת החלפת המכשיר נכשלה. יש להתחבר מחדש."

            "EXPIRED" -> "תוקף בקשת החלפת המכשיר פג. יש להתחבר מחדש."

            "CANCELLED" -> "בקשת החלפת המכשיר בוטלה."

            else -> "בקשת החלפת המכשיר הסתיימה."
        }
    }

    private fun terminalStatusMessage(
        status: String,
        failureReason: String?
    ): String {
        return when (status) {
            "FAILED" -> failureReason
                ?.takeIf { it.isNotBlank() }
                ?: "בקשת הוספת המכשיר נכשלה. יש להתחבר מחדש."

            "EXPIRED" -> "תוקף בקשת הוספת המכשיר פג. יש להתחבר מחדש."

            "CANCELLED" -> "בקשת הוספת המכשיר בוטלה."

            else -> "בקשת הוספת המכשיר הסתיימה."
        }
    }

    /**
     * The timed-out request id is kept unless asked for, so a late result for an expired flash
     * call can still be recognised after the active window closes.
     */
    private fun clearFlashCallWindow(
        clearTimedOutRequest: Boolean
    ) {
        flashCallVerificationRequestId = null
        flashCallDeadlineAtMs = null

        if (clearTimedOutRequest) {
            timedOutFlashCallVerificationRequestId = null
        }
    }

    /**
     * Carries server hints (code, suggested action, route change) beside the message, so the
     * caller can decide how to recover.
     */
    private class DeviceFlowException(
        message: String,
        val code: String? = null,
        val suggestedAction: String? = null,
        val canChangeRoute: Boolean = false,
        val routeConfirmation: String? = null
    ) : Exception(
        message
    )

    companion object
}
