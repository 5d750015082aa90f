/*
 * Loads the suspicious-call journal through ProfileViewModel when the screen enters composition,
 * then renders its UI state through ProfileEventPager. The pager keeps no paging state of its own:
 * from position, loadedCount, hasMore and the loading flag it decides which buttons are enabled
 * and whether the loading, error, empty or event view shows. Navigation, refresh and paging go
 * straight to view model methods, while both share actions pass through a wrapper that turns an
 * exception thrown by the callback into a dismissible dialog. Share-all awaits every export row in
 * a coroutine, writes them as quoted CSV under a fixed Hebrew header and sends them to the system
 * chooser as text/csv.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.profile.ProfileViewModel
import kotlinx.coroutines.launch

/**
 * The suspicious-call journal: one event at a time from pages of 50, moved through with first,
 * previous, next and last, refreshed, and shared as text or as spreadsheet rows.
 */
@Composable
fun SuspiciousCallJournalScreen(
    viewModel: ProfileViewModel,
    onBack: () -> Unit,
    onMenuClick: () -> Unit
) {
    // Collected as state, so every uiState emission recomposes this screen and the pager with
    // fresh journal fields.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val labels = SuspiciousCallJournalButtonLabels

    // Keyed on Unit, so the load runs once when the screen enters composition and is not repeated
    // on recomposition.
    LaunchedEffect(Unit) { viewModel.loadSuspiciousCallJournal() }

    // Both loading flags feed one isLoading, so refresh, share-all and navigation are disabled
    // while either the first load or a further page load is running.
    ProfileEventPager(
        title = state.suspiciousCallJournalTitle,
        profile = state.profile,
        onBack = onBack,
        onMenuClick = onMenuClick,
        isLoading = state.isSuspiciousCallJournalLoading || state.isSuspiciousCallJournalLoadingMore,
        errorMessage = state.suspiciousCallJournalErrorMessage,
        position = state.suspiciousCallJournalCurrentPosition,
        loadedCount = state.suspiciousCallJournalEvents.size,
        totalCount = state.suspiciousCallJournalTotalCount,
        hasMore = state.suspiciousCallJournalHasMore,
        emptyText = "לא נמצאו אירועים ביומן השיחות החשודות",
        onRefresh = viewModel::refreshSuspiciousCallJournal,
        onLoadMore = viewModel::loadMoreSuspiciousCallJournal,
        onFirst = viewModel::moveToFirstSuspiciousCallJournalEvent,
        onPrevious = viewModel::moveToPreviousSuspiciousCallJournalEvent,
        onNext = viewModel::moveToNextSuspiciousCallJournalEvent,
        onLast = viewModel::moveToLastSuspiciousCallJournalEvent,
        onClearError = viewModel::clearSuspiciousCallJournalError,
        onShareCurrent = { shareProfileText(context, viewModel.buildCurrentSuspiciousCallJournalShareText()) },
        onShareAll = {
            scope.launch {
                // Runs inside scope.launch, so the click handler returns at once while this
                // suspending call gathers every export row.
                val rows = viewModel.prepareAllSuspiciousCallJournalExportRows()
                // The header and each row must keep the same 16 columns in the same order, because
                // csvText matches them only by position; a new field needs a header name at the
                // same index.
                shareProfileText(
                    context,
                    csvText(
                        listOf(
                            "רשומה", "מועד", "סוג האירוע", "תחילת השיחה", "החשד זוהה", "מיקום החשד", "מתקשר", "שם המתקשר",
                            "מספר מאומת של המתקשר", "מקבל השיחה", "שם מקבל השיחה", "מספר מאומת של מקבל השיחה", "מכשיר",
                            "כשלי רציפות אימות", "פרטים", "סיכום"
                        ),
                        rows.map {
                            // Values are typed Any?, so non-string fields are written through
                            // toString, and a null value becomes the quoted text null.
                            listOf(
                                it.recordNumber, it.occurredAtDisplay, it.eventTypeLabel, it.callStartedAtDisplay, it.redDetectedAtDisplay,
                                it.suspiciousSideLabel, it.callerPhoneNumber, it.callerContactName, it.callerTrustedNumber,
                                it.receiverPhoneNumber, it.receiverContactName, it.receiverTrustedNumber, it.deviceName,
                                it.heartbeatFailureCount, it.details, it.summary
                            )
                        }
                    ),
                    "text/csv"
                )
            }
        },
        refreshLabel = labels.refresh,
        shareCurrentLabel = labels.shareCurrent,
        shareAllLabel = labels.shareAll,
        firstLabel = labels.first,
        previousLabel = labels.previous,
        nextLabel = labels.next,
        lastLabel = labels.last,
        loadMoreLabel = labels.loadMore,
        emptyRefreshLabel = labels.emptyRefresh,
        retryLabel = labels.retry,
        closeLabel = labels.errorClose,
        retryTextLabel = labels.errorRetry,
        shareCloseLabel = labels.shareErrorClose
    ) {
        // The share text is rebuilt on each recomposition, so the visible event and the
        // share-current text come from the same view model call.
        Text(viewModel.buildCurrentSuspiciousCallJournalShareText())
    }
}

/**
 * The frame both event journals share (the suspicious-call journal and the phone log).
 */
@Composable
internal fun ProfileEventPager(
    title: String,
    profile: ProfileResponse?,
    onBack: () -> Unit,
    onMenuClick: () -> Unit,
    isLoading: Boolean,
    errorMessage: String?,
    position: Int,
    loadedCount: Int,
    totalCount: Int,
    hasMore: Boolean,
    emptyText: String,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onFirst: () -> Unit,
    onPrevious: () -> Unit,
    onNext: () -> Unit,
    onLast: () -> Unit,
    onClearError: () -> Unit,
    onShareCurrent: () -> Unit,
    onShareAll: () -> Unit,
    refreshLabel: @Composable RowScope.() -> Unit,
    shareCurrentLabel: @Composable RowScope.() -> Unit,
    shareAllLabel: @Composable RowScope.() -> Unit,
    firstLabel: @Composable RowScope.() -> Unit,
    previousLabel: @Composable RowScope.() -> Unit,
    nextLabel: @Composable RowScope.() -> Unit,
    lastLabel: @Composable RowScope.() -> Unit,
    loadMoreLabel: @Composable RowScope.() -> Unit,
    emptyRefreshLabel: @Composable RowScope.() -> Unit,
    retryLabel: @Composable RowScope.() -> Unit,
    closeLabel: @Composable RowScope.() -> Unit,
    retryTextLabel: @Composable RowScope.() -> Unit,
    shareCloseLabel: @Composable RowScope.() -> Unit,
    eventContent: @Composable () -> Unit
) {
    // Remembered across recompositions; a non-null value shows the share dialog at the end, and
    // setting it back to null hides it.
    var shareError by remember { mutableStateOf<String?>(null) }
    // position is 1-based: 0 means no event is selected, which disables both share buttons and
    // shows the loading, error or empty view instead of the navigator.
    val hasEvent = position > 0
    // Catches only what the callback throws before it returns; an exception with no message falls
    // back to the generic Hebrew text shown in the share dialog.
    val share: (() -> Unit) -> Unit = { action ->
        runCatching(action).onFailure { shareError = it.message ?: "לא ניתן לשתף כרגע" }
    }

    ProfileAreaScaffold(title, profile, false, onBack, onMenuClick) {
        Column(modifier = Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Refresh needs no selected event, so the top row offers a reload even when the
                // journal is empty, except while a load runs.
                TextButton(onClick = onRefresh, enabled = !isLoading, content = refreshLabel)
                // Share-current needs only a selected event and ignores isLoading, since it builds
                // its text synchronously from what is already loaded.
                OutlinedButton(onClick = { share(onShareCurrent) }, enabled = hasEvent, content = shareCurrentLabel)
                // Share-all also waits for loading to finish, matching the navigation buttons.
                Button(onClick = { share(onShareAll) }, enabled = hasEvent && !isLoading, content = shareAllLabel)
            }
            Spacer(modifier = Modifier.height(8.dp))

            // Branches are checked in order: with no event, loading wins over an error and an
            // error wins over the empty text; once an event exists the navigator shows and errors
            // move to the dialog below.
            when {
                !hasEvent && isLoading -> CircularProgressIndicator()

                // The inline error retries through onRefresh; the error dialog further down
                // requires hasEvent, so the two never show together.
                !hasEvent && errorMessage != null -> {
                    Text(errorMessage)
                    Spacer(modifier = Modifier.height(8.dp))
                    Button(onClick = onRefresh, content = retryLabel)
                }

                !hasEvent -> {
                    Text(emptyText)
                    Spacer(modifier = Modifier.height(8.dp))
                    OutlinedButton(onClick = onRefresh, content = emptyRefreshLabel)
                }

                else -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // First and previous both need position above 1, so on the first event
                        // (position 1) both are disabled.
                        TextButton(onClick = onFirst, enabled = position > 1 && !isLoading, content = firstLabel)
                        TextButton(onClick = onPrevious, enabled = position > 1 && !isLoading, content = previousLabel)
                        // Next stays enabled at the last loaded event while more pages exist: with
                        // loadedCount 50, position 50 and hasMore true it is enabled, with hasMore
                        // false it is disabled. Last uses the same condition.
                        TextButton(onClick = onNext, enabled = (position < loadedCount || hasMore) && !isLoading, content = nextLabel)
                        TextButton(onClick = onLast, enabled = (position < loadedCount || hasMore) && !isLoading, content = lastLabel)
                    }
                    // weight(1f) gives the event body the height left between the navigator and
                    // the bottom row, and its own scroll state lets long text scroll without
                    // moving the buttons.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                    ) {
                        eventContent()
                    }
                    // The spinner replaces load-more while loading, so this screen offers no
                    // second page request until the current one finishes.
                    if (isLoading) {
                        CircularProgressIndicator()
                    } else if (hasMore) {
                        TextButton(onClick = onLoadMore, content = loadMoreLabel)
                    }
                }
            }
        }
    }

    // A failed page load after events are shown keeps them and offers a retry.
    if (errorMessage != null && hasEvent) {
        // Retry calls onClearError and then onRefresh, in that order; Close or tapping outside
        // only clears the error and keeps the loaded events on screen.
        AlertDialog(
            onDismissRequest = onClearError,
            confirmButton = {
                TextButton(
                    onClick = {
                        onClearError()
                        onRefresh()
                    },
                    content = retryTextLabel
                )
            },
            dismissButton = { TextButton(onClick = onClearError, content = closeLabel) },
            title = { Text("שגיאה") },
            text = { Text(errorMessage) }
        )
    }

    // Copied to a local val because a delegated var cannot be smart cast, so the dialog lambdas
    // get a non-null String.
    val shareErrorText = shareError
    if (shareErrorText != null) {
        AlertDialog(
            onDismissRequest = { shareError = null },
            confirmButton = { TextButton(onClick = { shareError = null }, content = shareCloseLabel) },
            title = { Text("שיתוף") },
            text = { Text(shareErrorText) }
        )
    }
}

/**
 * Hands the text to the system share sheet.
 */
internal fun shareProfileText(context: Context, text: String, mimeType: String = "text/plain") {
    // The text always goes in EXTRA_TEXT, even for text/csv, so no file is attached; the type only
    // tells receiving apps what the text holds.
    val intent = Intent(Intent.ACTION_SEND)
        .setType(mimeType)
        .putExtra(Intent.EXTRA_TEXT, text)
    // A null chooser title leaves the system's default heading, and any exception from
    // startActivity propagates to the caller.
    context.startActivity(Intent.createChooser(intent, null))
}

/**
 * Spreadsheet rows as CSV text: every value quoted, quotes doubled.
 */
internal fun csvText(header: List<String>, rows: List<List<Any?>>): String =
    (listOf(header) + rows).joinToString("\n") { row ->
        row.joinToString(",") { value -> "\"" + value.toString().replace("\"", "\"\"") + "\"" }
    }
