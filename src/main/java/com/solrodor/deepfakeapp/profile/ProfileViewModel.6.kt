package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ProfileUiState())

    fun buildAllPhoneLogShareText(): String {
        val state = _uiState.value
        // With no events, the share text is the title plus a fixed "no events found" message
        // instead of an empty body.
        if (state.phoneLogEvents.isEmpty()) {
            return buildString {
                append(state.phoneLogTitle,)
                append("\n\n")
                append("לא נמצאו אירועים בלוג הטלפונים")
            }
        }
        return buildString {
            append(state.phoneLogTitle)
            appendLine()
            appendLine()

            state.phoneLogEvents.forEachIndexed { index, event ->
                appendLine("רשומה ${index + 1}")
                appendPhoneLogEvent(event)
                // The separator goes only between records, never after the last one. The final
                // trim() then strips the trailing newline left by appendLine.
                if (index < state.phoneLogEvents.lastIndex) {
                    appendLine()
                    appendLine("--------------------")
                    appendLine()
                }
            }
        }.trim()
    }

    suspend fun prepareAllPhoneLogExportRows(): List<PhoneLogExportRow> {
        val initialState = _uiState.value
        // Only loads page 1 when nothing is held yet. Events already in the state are kept, and
        // the loop below appends from their page onward.
        if (initialState.phoneLogEvents.isEmpty()) {
            loadPhoneLogPage(page = 1, append = false)
        }

        // Load the remaining pages; stop on an error or when a load does not move past the previous page.
        while (true) {
            val currentState = _uiState.value
            if (!currentState.phoneLogHasMore) {
                break
            }
            val previousPage = currentState.phoneLogPage
            // coerceAtLeast(1) keeps the request on page 1 or later even when the stored page is 0
            // or negative, so a fresh state fetches page 1 rather than page 0.
            val nextPage = (previousPage + 1).coerceAtLeast(1)
            loadPhoneLogPage(page = nextPage, append = true)
            val updatedState = _uiState.value
            // All three must hold to go on: no error, more pages reported, and a page number above
            // the one before. Otherwise a failing or stalled load would repeat the same request
            // forever.
            val advanced = updatedState.phoneLogErrorMessage == null &&
                updatedState.phoneLogHasMore &&
                updatedState.phoneLogPage > previousPage
            if (!advanced) {
                break
            }
        }

        return buildPhoneLogExportRows()
    }

    fun buildPhoneLogExportRows(): List<PhoneLogExportRow> {
        return _uiState.value.phoneLogEvents.mapIndexed { index, event ->
            val allPhones = allPhoneLogPhones(event)
            PhoneLogExportRow(
                index + 1,
                event.occurredAtDisplay,
                event.eventTypeLabel,
                event.description,
                event.deviceNameDisplay,
                event.deviceIdDisplay,
                event.primaryPhoneNumberDisplay,
                event.relatedPhoneNumbersDisplay,
                event.statusLabel,
                event.summary,
                event.startedAtDisplay.orEmpty(),
                event.completedAtDisplay.orEmpty(),
                event.devices.joinToString(" | ") { it.name.orEmpty() },
                event.devices.joinToString(" | ") { it.deviceId.orEmpty() },
                event.devices.joinToString(" | ") { it.statusLabel.orEmpty() },
                event.devices.joinToString(" | ") { it.registeredAtText.orEmpty() },
                event.devices.joinToString(" | ") { it.lastSeenText.orEmpty() },
                allPhones.joinToString(" | ") { it.number },
                allPhones.joinToString(" | ") { it.statusLabel },
                allPhones.joinToString(" | ") { "${it.number}: ${booleanDisplay(it.isPrimary)}" },
                allPhones.joinToString(" | ") { "${it.number}: ${booleanDisplay(it.isVerified)}" },
                event.details.joinToString(" | ") { "${it.label}: ${it.value}" },
                event.source
            )
        }
    }

    private fun StringBuilder.appendPhoneLogEvent(event: PhoneLogEventUiModel) {
        appendLine("סוג האירוע: ${event.eventTypeLabel}")
        appendLine("מועד האירוע: ${event.occurredAtDisplay}")
        appendLine("תיאור האירוע: ${event.description}")
        appendLine("שם הטלפון: ${event.deviceNameDisplay}")
        appendLine("Device ID: ${event.deviceIdDisplay}")
        appendLine("מס' ראשי: ${event.primaryPhoneNumberDisplay}")
        appendLine("מספרים קשורים: ${event.relatedPhoneNumbersDisplay}")
    }

    private fun phoneLogShareLine(line: PhoneLogPhoneUiModel): String {
        val parts = mutableListOf<String?>()
        parts += "${line.number} — ${line.statusLabel}"
        // The binding status is shown only when it adds something, meaning it is not blank and
        // differs from the main status label.
        line.bindingStatusLabel?.trim()
            ?.takeIf { it.isNotBlank() && it != line.statusLabel }
            ?.let { parts += "סטטוס שיוך: $it" }
        line.isPrimary?.let { parts += "ראשי: ${booleanDisplay(it)}" }
        line.isVerified?.let { parts += "מאומת: ${booleanDisplay(it)}" }
        line.statusReason?.trim()
            ?.takeIf { it.isNotBlank() }
            ?.let { parts += "סיבה: $it" }
        return parts.filterNotNull().joinToString(separator = ", ")
    }

    private fun allPhoneLogPhones(event: PhoneLogEventUiModel): List<PhoneLogPhoneUiModel> {
        // Event-level phones come first, so when the same number also appears under a device, the
        // event's entry wins in distinctBy. Blank numbers are dropped before deduplication.
        return (event.phones + event.devices.flatMap { it.phones })
            .filter { it.number.isNotBlank() }
            .distinctBy { it.number }
    }

    /**
     * Null maps to its own "unknown" label, so a missing flag is never shown as "no".
     */
    private fun booleanDisplay(value: Boolean?): String {
        return when (value) {
            true -> "כן"
            false -> "לא"
            null -> "לא ידוע"
        }
    }

}
