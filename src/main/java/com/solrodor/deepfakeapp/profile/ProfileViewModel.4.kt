package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {

    private val _uiState = MutableStateFlow(ProfileUiState())

    fun buildCurrentSuspiciousCallJournalShareText(): String {
        val state = _uiState.value
        val event = state.currentSuspiciousCallJournalEvent

        if (event == null) {
            return buildString {
                appendLine(state.suspiciousCallJournalTitle)
                appendLine()
                append("לא נמצאה רשומה לשיתוף")
            }
        }

        return buildString {
            appendLine(state.suspiciousCallJournalTitle)
            appendLine("רשומה ${state.suspiciousCallJournalCurrentPosition} מתוך ${state.suspiciousCallJournalTotalCount}")
            appendLine()
            appendSuspiciousCallJournalEvent(event)
        }.trim()
    }

    fun buildAllSuspiciousCallJournalShareText(): String {
        val state = _uiState.value
        val events = state.suspiciousCallJournalEvents

        if (events.isEmpty()) {
            return buildString {
                appendLine(state.suspiciousCallJournalTitle)
                appendLine()
                append("לא נמצאו שיחות שסומנו בחשד להתחזות")
            }
        }

        return buildString {
            appendLine(state.suspiciousCallJournalTitle)
            appendLine()

            events.forEachIndexed { index, event ->
                appendLine("רשומה ${index + 1}")
                appendSuspiciousCallJournalEvent(event)

                // The separator goes only between records, so none trails the last one.
                if (index < events.lastIndex) {
                    appendLine()
                    appendLine("--------------------")
                    appendLine()
                }
            }
        }.trim()
    }

    suspend fun prepareAllSuspiciousCallJournalExportRows(): List<SuspiciousCallJournalExportRow> {
        val firstState = _uiState.value

        // Starts from page 1 only when nothing is loaded yet; otherwise paging continues from the
        // page already held in state.
        if (firstState.suspiciousCallJournalEvents.isEmpty()) {
            loadSuspiciousCallJournalPage(
                pageNumber = 1,
                isLoadMore = false
            )
        }

        // Keep loading pages until there are no more or a page load fails to advance.
        while (true) {
            val latestState = _uiState.value

            if (!latestState.suspiciousCallJournalHasMore) {
                break
            }

            val previousPage = latestState.suspiciousCallJournalPage
            // Clamping to 1 makes a page number of 0 or below still request the first page.
            val nextPage = (previousPage + 1).coerceAtLeast(1)

            loadSuspiciousCallJournalPage(
                pageNumber = nextPage,
                isLoadMore = true
            )

            val currentState = _uiState.value
            // A load that fails, reports no further pages, or leaves the page number unchanged
            // ends the loop, so a stalled or failing source cannot spin forever.
            val advanced = currentState.suspiciousCallJournalErrorMessage == null &&
                currentState.suspiciousCallJournalHasMore &&
                currentState.suspiciousCallJournalPage > previousPage

            if (!advanced) {
                break
            }
        }

        // Rows cover every event loaded so far, so after a failed page the export holds only the
        // pages before it.
        return buildSuspiciousCallJournalExportRows()
    }

    fun buildSuspiciousCallJournalExportRows(): List<SuspiciousCallJournalExportRow> {
        val state = _uiState.value

        // Record numbers are 1-based positions in the loaded list, matching the "רשומה" numbering
        // in the share text.
        return state.suspiciousCallJournalEvents.mapIndexed { index, event ->
            SuspiciousCallJournalExportRow(
                recordNumber = index + 1,
                occurredAtDisplay = event.occurredAtDisplay,
                eventTypeLabel = event.eventTypeLabel,
                callStartedAtDisplay = event.callStartedAtDisplay.orEmpty(),
                redDetectedAtDisplay = event.redDetectedAtDisplay.orEmpty(),
                suspiciousSideLabel = event.suspiciousSideLabel,
                callerPhoneNumber = event.caller.phoneNumber,
                callerContactName = event.caller.contactName.orEmpty(),
                callerTrustedNumber = event.caller.trustAnchorPhoneNumber.orEmpty(),
                receiverPhoneNumber = event.receiver.phoneNumber,
                receiverContactName = event.receiver.contactName.orEmpty(),
                receiverTrustedNumber = event.receiver.trustAnchorPhoneNumber.orEmpty(),
                deviceName = event.suspiciousDevice?.displayName.orEmpty(),
                heartbeatFailureCount = event.heartbeatFailureCount,
                details = event.details.joinToString(" "),
                summary = event.summary
            )
        }
    }

    private fun StringBuilder.appendSuspiciousCallJournalEvent(event: SuspiciousCallJournalEventUiModel) {
        appendLine("סוג האירוע: ${event.eventTypeLabel}")
        appendLine("${event.occurredAtSourceLabel}: ${event.occurredAtDisplay}")

        // The detection time is shown only when it differs from the call start, so the same moment
        // is never printed twice.
        if (
            event.callStartedAtDisplay != null &&
            event.redDetectedAtDisplay != null &&
            event.callStartedAt != event.redDetectedAt
        ) {
            appendLine("החשד זוהה: ${event.redDetectedAtDisplay}")
        }

        appendLine("מתקשר: ${event.caller.phoneNumber}${contactNameSuffix(event.caller.contactName)}")
        appendRelatedNumberIfNeeded("מתקשר", event.caller)

        appendLine("מקבל השיחה: ${event.receiver.phoneNumber}${contactNameSuffix(event.receiver.contactName)}")
        appendRelatedNumberIfNeeded("מקבל השיחה", event.receiver)

        appendLine("מיקום החשד: ${event.suspiciousSideLabel}")

        event.suspiciousDevice?.let { device ->
            appendLine("מכשיר רלוונטי: ${device.displayName}")
        }

        if (event.heartbeatFailureCount > 0) {
            appendLine("כשלי רציפות אימות: ${event.heartbeatFailureCount}")
        }

        appendLine("פרטים:")
        // At most four details are shared, which keeps the text short; the export rows keep all of
        // them.
        event.details.take(4).forEach { detail ->
            appendLine("• $detail")
        }
    }

    private fun StringBuilder.appendRelatedNumberIfNeeded(
        partyLabel: String,
        party: SuspiciousCallPartyUiModel
    ) {
        // A number that is only whitespace counts as absent, so no empty related-number line is
        // written.
        val trustAnchorPhoneNumber = party.trustAnchorPhoneNumber?.trim()?.takeIf { it.isNotBlank() }

        if (party.isRelatedNumber && trustAnchorPhoneNumber != null) {
            appendLine("$partyLabel – מספר ראשי קשור: $trustAnchorPhoneNumber")
        }
    }

    fun loadPhoneLog() {
        val state = _uiState.value

        // Ignores the call while any page is loading, so two loads never write the same state at
        // once.
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) {
            return
        }

        viewModelScope.launch {
            loadPhoneLogPage(
                pageNumber = 1,
                isLoadMore = false
            )
        }
    }

    /**
     * Restarts from page 1; like loadPhoneLog, it does nothing while a load is in progress.
     */
    fun refreshPhoneLog() {
        loadPhoneLog()
    }

    fun loadMorePhoneLog() {
        val state = _uiState.value

        // Also stops once the last page is reached, so scrolling past the end sends no more
        // requests.
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore || !state.phoneLogHasMore) {
            return
        }

        val nextPage = (state.phoneLogPage + 1).coerceAtLeast(1)

        viewModelScope.launch {
            loadPhoneLogPage(
                pageNumber = nextPage,
                isLoadMore = true
            )
        }
    }

    fun moveToFirstPhoneLogEvent() {
        // Only the index is reset; the loaded entries and paging state stay as they are.
        _uiState.update {
            it.copy(
                phoneLogCurrentEventIndex = 0
            )
        }
    }

}
