package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.solrodor.deepfakeapp.network.SuspiciousCallDeviceDto
import com.solrodor.deepfakeapp.network.SuspiciousCallJournalEventDto
import com.solrodor.deepfakeapp.network.SuspiciousCallPartyDto
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class ProfileViewModel(
    application: Application
) : AndroidViewModel(application) {

    private fun SuspiciousCallJournalEventDto.toSuspiciousCallJournalUiModel(): SuspiciousCallJournalEventUiModel {
        val safeSuspiciousSide = suspicious_side.trim().uppercase(Locale.US)
        // The display time falls back through occurred_at, call start, red detection, session
        // creation and detection, taking the first non-blank one; it stays null only when all five
        // are missing or blank.
        val safeOccurredAt = occurred_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: call_started_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: red_detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: session_created_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        val safeCallStartedAt = call_started_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: session_created_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        val safeRedDetectedAt = red_detected_at
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: detected_at
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        // A blank reason_label falls back to the raw reason as given, untrimmed.
        val safeReasonLabel = reason_label
            .trim()
            .takeIf { it.isNotBlank() }
            ?: reason
        val safeEventType = event_type
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "IMPERSONATION_SUSPECTED"
        // The event type label reuses the reason label when the server sends none.
        val safeEventTypeLabel = event_type_label
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: safeReasonLabel
        // At most four trimmed, non-blank details are kept, in server order.
        val safeDetails = details
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .take(4)
        val safeSummary = summary
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        // The detail list is never empty: with no usable details it holds one line, the summary or
        // else the reason label.
        val displayDetails = if (safeDetails.isNotEmpty()) {
            safeDetails
        } else {
            listOf(
                safeSummary ?: safeReasonLabel
            )
        }
        // Without a summary, the details are joined with spaces, e.g. ["a", "b"] becomes "a b".
        val displaySummary = safeSummary
            ?: displayDetails.joinToString(separator = " ")
        // When the server gives no source, it is inferred from the same chain: a call start (or
        // session creation) time means CALL_STARTED, otherwise RED_DETECTED, even if no red time
        // exists either.
        val safeOccurredAtSource = occurred_at_source
            ?.trim()
            ?.uppercase(Locale.US)
            ?: if (safeCallStartedAt != null) {
                "CALL_STARTED"
            } else {
                "RED_DETECTED"
            }
        // distinct keeps the first occurrence of each type, so order is preserved after trimming.
        val safeSourceEventTypes = source_event_types
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        return SuspiciousCallJournalEventUiModel(
            journalEventId = journal_event_id,
            sessionId = session_id,
            source = source,
            occurredAt = safeOccurredAt,
            occurredAtDisplay = formatSuspiciousCallTimestamp(safeOccurredAt),
            occurredAtSource = safeOccurredAtSource,
            occurredAtSourceLabel = suspiciousCallOccurredAtSourceLabel(safeOccurredAtSource),

            callStartedAt = safeCallStartedAt,
            callStartedAtDisplay = safeCallStartedAt?.let(::formatSuspiciousCallTimestamp),

            redDetectedAt = safeRedDetectedAt,
            redDetectedAtDisplay = safeRedDetectedAt?.let(::formatSuspiciousCallTimestamp),

            eventType = safeEventType,
            eventTypeLabel = safeEventTypeLabel,
            heartbeatFailureCount = heartbeat_failure_count.coerceAtLeast(0),
            startedVerifiedGreen = started_verified_green,
            details = displayDetails,
            summary = displaySummary,
            sourceEventTypes = safeSourceEventTypes,
            viewerRole = viewer_role,
            suspiciousSide = safeSuspiciousSide,
            suspiciousSideLabel = suspiciousSideLabel(safeSuspiciousSide),
            callerSuspicious = caller_suspicious,
            receiverSuspicious = receiver_suspicious,
            rawReason = reason,
            reasonLabel = safeReasonLabel,
            rawSessionStatus = session_status,
            rawAuthenticationState = authentication_state,
            correlationStatus = correlation_status,
            caller = caller.toSuspiciousCallPartyUiModel(),
            receiver = receiver.toSuspiciousCallPartyUiModel(),
            suspiciousDevice = suspicious_device?.toSuspiciousCallDeviceUiModel()
        )
    }

    /**
     * Matching ignores case; any unrecognised source gets the generic event-time label.
     */
    private fun suspiciousCallOccurredAtSourceLabel(source: String): String {
        return when (source.uppercase(Locale.US)) {
            "CALL_STARTED" -> "תחילת השיחה"
            "RED_DETECTED" -> "זיהוי האירוע האדום"
            else -> "מועד האירוע"
        }
    }

    /**
     * A missing or blank phone number becomes a fixed "unknown number" label, while blank optional
     * fields become null.
     */
    private fun SuspiciousCallPartyDto.toSuspiciousCallPartyUiModel(): SuspiciousCallPartyUiModel {
        val safePhoneNumber = phone_number
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "מספר לא ידוע"

        return SuspiciousCallPartyUiModel(
            phoneNumber = safePhoneNumber,
            contactName = contact_name
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            trustAnchorPhoneNumber = trust_anchor_phone_number
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            isRelatedNumber = is_related_number,
            device = device?.toSuspiciousCallDeviceUiModel()
        )
    }

    private fun SuspiciousCallDeviceDto.toSuspiciousCallDeviceUiModel(): SuspiciousCallDeviceUiModel {
        return SuspiciousCallDeviceUiModel(
            databaseId = database_id
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            deviceId = device_id
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            description = description
                ?.trim()
                ?.takeIf { it.isNotBlank() },
            model = model
                ?.trim()
                ?.takeIf { it.isNotBlank() }
        )
    }

    /**
     * Any side other than CALLER, RECEIVER or BOTH, including an empty one, gets the generic
     * suspicion label.
     */
    private fun suspiciousSideLabel(side: String): String {
        return when (side.uppercase(Locale.US)) {
            "CALLER" -> "חשד להתחזות בצד המתקשר"
            "RECEIVER" -> "חשד להתחזות בצד מקבל השיחה"
            "BOTH" -> "חשד להתחזות בשני צדי השיחה"
            else -> "חשד להתחזות בשיחה"
        }
    }

    /**
     * Returns an empty string for a null or blank name, otherwise the trimmed name in parentheses
     * with a leading space.
     */
    private fun contactNameSuffix(contactName: String?): String {
        val safeName = contactName
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: return ""

        return " ($safeName)"
    }

    private fun formatSuspiciousCallTimestamp(value: String?): String {
        val millis = parseServerTimestampMillis(value)

        // A result of zero or below means the value could not be parsed, so the trimmed raw text
        // is shown instead, or a fixed "unknown time" label when it is null or blank.
        if (millis <= 0L) {
            return value
                ?.trim()
                ?.takeIf { it.isNotBlank() }
                ?: "מועד לא ידוע"
        }

        // The format is fixed to day/month/year in Israel time, whatever the device locale and
        // zone.
        val formatter = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("he", "IL"))
        formatter.timeZone = TimeZone.getTimeZone("Asia/Jerusalem")

        return formatter.format(millis)
    }

}
