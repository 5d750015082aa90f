/*
 * Shows the phone log through the shared ProfileEventPager. It reads ProfileViewModel.uiState and
 * passes the pager the current position, counts and flags. Navigation, refresh, load-more,
 * error-clearing and sharing are all bound to view-model methods. The first load starts once when
 * the screen enters composition. The body renders the current event's share text, followed by its
 * devices, phones and details. Share all waits in a coroutine for every export row, then shares
 * them as CSV text under a fixed 23-column header.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import com.solrodor.deepfakeapp.profile.DetailLabelValue
import com.solrodor.deepfakeapp.profile.DeviceRoleAndCurrentDisplayName
import com.solrodor.deepfakeapp.profile.DeviceRoleAndDisplayNameAtEvent
import com.solrodor.deepfakeapp.profile.DeviceRoleAndModel
import com.solrodor.deepfakeapp.profile.DeviceStatusLine
import com.solrodor.deepfakeapp.profile.PhoneStatusLine
import com.solrodor.deepfakeapp.profile.ProfileViewModel
import kotlinx.coroutines.launch

/**
 * The phone log: one event at a time from pages of 100, with the devices and phones it names, moved
 * through, refreshed and shared like the suspicious-call journal.
 */
@Composable
fun PhoneLogScreen(
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onMenuClick: () -> Unit
) {
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The previous, next, last and load-more labels come from the suspicious-call journal set,
    // while first, refresh, share and the error labels are this screen's own.
    val navigationLabels = SuspiciousCallJournalButtonLabels

    // Keyed on Unit, so the load runs once per entry into composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadPhoneLog() }

    // isLoading merges the initial load and load-more flags, so the pager shows a single loading
    // state for both.
    ProfileEventPager(
        title = state.phoneLogTitle,
        profile = state.profile,
        onBack = onBack,
        onMenuClick = onMenuClick,
        isLoading = state.isPhoneLogLoading || state.isPhoneLogLoadingMore,
        errorMessage = state.phoneLogErrorMessage,
        position = state.phoneLogCurrentPosition,
        loadedCount = state.phoneLogEvents.size,
        totalCount = state.phoneLogTotalCount,
        hasMore = state.phoneLogHasMore,
        emptyText = "לא נמצאו אירועים בלוג הטלפונים",
        onRefresh = viewModel::refreshPhoneLog,
        onLoadMore = viewModel::loadMorePhoneLog,
        onFirst = viewModel::moveToFirstPhoneLogEvent,
        onPrevious = viewModel::moveToPreviousPhoneLogEvent,
        onNext = viewModel::moveToNextPhoneLogEvent,
        onLast = viewModel::moveToLastPhoneLogEvent,
        onClearError = viewModel::clearPhoneLogError,
        onShareCurrent = { shareProfileText(context, viewModel.buildCurrentPhoneLogShareText()) },
        onShareAll = {
            scope.launch {
                // Runs in the composition-bound scope, so leaving the screen cancels the export
                // before it is shared.
                val rows = viewModel.prepareAllPhoneLogExportRows()
                shareProfileText(
                    context,
                    csvText(
                        listOf(
                            "רשומה", "מועד האירוע", "סוג האירוע", "תיאור האירוע", "שם הטלפון", "Device ID", "מס' ראשי", "מספרים קשורים",
                            "סטטוס", "סיכום", "התחלה", "סיום", "מכשירים", "דגמים", "סטטוס מכשירים", "שמות המכשירים באירוע", "סיבות סטטוס",
                            "מספרי טלפון", "סטטוס מספרים", "ראשי", "מאומת", "פרטים", "מקור"
                        ),
                        rows.map {
                            // The value order must match the header, 23 values for 23 columns. For
                            // example, recordNumber falls under the first header, deviceId under
                            // "Device ID" in sixth place, and source under the last header.
                            listOf(
                                it.recordNumber, it.occurredAt, it.eventType, it.description, it.deviceName, it.deviceId,
                                it.primaryPhoneNumber, it.relatedPhoneNumbers, it.status, it.summary, it.startedAt, it.completedAt,
                                it.deviceNames, it.deviceModels, it.deviceStatuses, it.deviceNamesAtEvent, it.deviceStatusReasons,
                                it.phoneNumbers, it.phoneStatuses, it.phonePrimary, it.phoneVerified, it.details, it.source
                            )
                        }
                    ),
                    "text/csv"
                )
            }
        },
        refreshLabel = PhoneLogRefreshButtonLabel,
        shareCurrentLabel = PhoneLogShareCurrentButtonLabel,
        shareAllLabel = PhoneLogShareAllButtonLabel,
        firstLabel = PhoneLogFirstEventButtonLabel,
        previousLabel = navigationLabels.previous,
        nextLabel = navigationLabels.next,
        lastLabel = navigationLabels.last,
        loadMoreLabel = navigationLabels.loadMore,
        emptyRefreshLabel = PhoneLogRefreshButtonLabel,
        retryLabel = PhoneLogLoadRetryButtonLabel,
        closeLabel = PhoneLogErrorDialogCloseButtonLabel,
        retryTextLabel = PhoneLogErrorDialogRetryButtonLabel,
        shareCloseLabel = PhoneLogShareErrorCloseButtonLabel
    ) {
        // With no current event, the body shows only the share text.
        val event = state.currentPhoneLogEvent
        Column {
            // The same text used by share-current, so what is shown matches what is shared.
            Text(viewModel.buildCurrentPhoneLogShareText())
            if (event != null) {
                // The devices and phones headings appear only when their list is non-empty.
                if (event.devices.isNotEmpty()) {
                    Text("מכשירים", fontWeight = FontWeight.Bold)
                    // Each device produces four lines: name at the event, current name, model and
                    // status.
                    event.devices.forEach { device ->
                        Text(DeviceRoleAndDisplayNameAtEvent(device).toString())
                        Text(DeviceRoleAndCurrentDisplayName(device).toString())
                        Text(DeviceRoleAndModel(device).toString())
                        Text(DeviceStatusLine(device).toString())
                    }
                }
                if (event.phones.isNotEmpty()) {
                    Text("מספרי טלפון", fontWeight = FontWeight.Bold)
                    event.phones.forEach { Text(PhoneStatusLine(it).toString()) }
                }
                // Details are always listed, one line each, with no heading.
                event.details.forEach { Text(DetailLabelValue(it).toString()) }
            }
        }
    }
}
