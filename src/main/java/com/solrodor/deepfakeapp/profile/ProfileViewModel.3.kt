package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(
    application: Application,
    private val profileRepository: ProfileRepository
) : AndroidViewModel(application) {
    private val _uiState = MutableStateFlow(ProfileUiState())

    fun moveToNextSuspiciousCallJournalEvent() {
        val state = _uiState.value
        // Navigation is ignored while a load is running, so only one request is in flight at a
        // time from these entry points.
        if (state.isSuspiciousCallJournalLoading || state.isSuspiciousCallJournalLoadingMore) return
        val currentIndex = state.suspiciousCallJournalCurrentIndex
        if (currentIndex < state.suspiciousCallJournalEvents.lastIndex) {
            _uiState.update { it.copy(suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalCurrentIndex + 1) }
            return
        }
        if (!state.suspiciousCallJournalHasMore) return

        // After appending, the first new event sits at the old size, e.g. 50 loaded events means
        // index 50 is selected; it is clamped if deduplication dropped new events.
        val previousEventCount = state.suspiciousCallJournalEvents.size
        // A page value of 0 or less still requests page 1.
        val nextPage = (state.suspiciousCallJournalPage + 1).coerceAtLeast(1)
        viewModelScope.launch {
            loadSuspiciousCallJournalPage(
                page = nextPage,
                append = true,
                requestedSelectionIndex = previousEventCount
            )
        }
    }

    fun moveToLastSuspiciousCallJournalEvent() {
        val state = _uiState.value
        if (state.isSuspiciousCallJournalLoading || state.isSuspiciousCallJournalLoadingMore) return

        if (!state.suspiciousCallJournalHasMore) {
            _uiState.update {
                it.copy(
                    suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalEvents.lastIndex.coerceAtLeast(0)
                )
            }
            return
        }

        viewModelScope.launch {
            // The loop below stops once the page number no longer advances, so a server that keeps
            // returning the same page with has_more set cannot cause endless loading.
            var lastLoadedPage = 0
            val currentState = _uiState.value
            // State is read again inside the coroutine because it may have changed since the check
            // above.
            if (currentState.suspiciousCallJournalHasMore) {
                lastLoadedPage = currentState.suspiciousCallJournalPage
                loadSuspiciousCallJournalPage(
                    page = (lastLoadedPage + 1).coerceAtLeast(1),
                    append = true
                )
            }

            // Keep loading pages while the last load succeeded and the page number advanced.
            while (
                _uiState.value.suspiciousCallJournalErrorMessage == null &&
                _uiState.value.suspiciousCallJournalHasMore &&
                _uiState.value.suspiciousCallJournalPage > lastLoadedPage
            ) {
                val updatedState = _uiState.value
                if (!updatedState.suspiciousCallJournalHasMore) break
                lastLoadedPage = updatedState.suspiciousCallJournalPage
                loadSuspiciousCallJournalPage(
                    page = (lastLoadedPage + 1).coerceAtLeast(1),
                    append = true
                )
            }

            _uiState.update {
                it.copy(
                    suspiciousCallJournalCurrentIndex = it.suspiciousCallJournalEvents.lastIndex.coerceAtLeast(0)
                )
            }
        }
    }

    private suspend fun loadSuspiciousCallJournalPage(
        page: Int,
        append: Boolean,
        requestedSelectionIndex: Int? = null
    ) {
        // The error is cleared before each request, so after the call the error field reflects
        // only this load, which the page-walking loop relies on.
        _uiState.update {
            it.copy(
                isSuspiciousCallJournalLoading = !append,
                isSuspiciousCallJournalLoadingMore = append,
                suspiciousCallJournalErrorMessage = null
            )
        }

        try {
            val response = profileRepository.getSuspiciousCallJournal(page = page, pageSize = 50)
            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת יומן השיחות החשודות נכשלה"))
            }

            val body = response.body() ?: throw Exception("השרת החזיר תשובה ריקה עבור יומן השיחות החשודות")
            // Both the body's message and its details are trimmed and must be non-blank to be
            // used; otherwise the fixed fallback text is used.
            if (!body.success) {
                throw Exception(
                    body.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: body.details?.trim()?.takeIf { it.isNotBlank() }
                        ?: "טעינת יומן השיחות החשודות נכשלה"
                )
            }

            val pageEvents = body.events.map { it.toSuspiciousCallJournalUiModel() }
            _uiState.update { state ->
                // Events are deduplicated by session id, falling back to the event id.
                val mergedEvents = if (append) {
                    state.suspiciousCallJournalEvents + pageEvents
                } else {
                    pageEvents
                }.distinctBy { event ->
                    event.sessionId?.trim()?.takeIf { it.isNotBlank() } ?: event.id
                }

                // With no events the index is 0, even though there is nothing to select.
                val selectedIndex = when {
                    mergedEvents.isEmpty() -> 0
                    append && requestedSelectionIndex != null -> requestedSelectionIndex.coerceIn(0, mergedEvents.lastIndex)
                    // Appending without a requested index keeps the current selection, clamped to
                    // the merged list.
                    append -> state.suspiciousCallJournalCurrentIndex.coerceIn(0, mergedEvents.lastIndex)
                    else -> 0
                }

                state.copy(
                    isSuspiciousCallJournalLoading = false,
                    isSuspiciousCallJournalLoadingMore = false,
                    suspiciousCallJournalTitle = body.title?.trim()?.takeIf { it.isNotBlank() }
                        ?: "לוג שיחות עם חשד להתחזות",
                    suspiciousCallJournalEvents = mergedEvents,
                    suspiciousCallJournalPage = body.page,
                    suspiciousCallJournalPageSize = body.page_size,
                    suspiciousCallJournalTotal = body.total_count,
                    suspiciousCallJournalHasMore = body.has_more,
                    suspiciousCallJournalCurrentIndex = selectedIndex,
                    suspiciousCallJournalErrorMessage = null
                )
            }
        } catch (e: Exception) {
            // On failure the events, page and has-more flag stay as they were, and only the error
            // is set; this is what ends the loop in moveToLastSuspiciousCallJournalEvent.
            _uiState.update {
                it.copy(
                    isSuspiciousCallJournalLoading = false,
                    isSuspiciousCallJournalLoadingMore = false,
                    suspiciousCallJournalErrorMessage = e.message ?: "טעינת יומן השיחות החשודות נכשלה"
                )
            }
        }
    }

    fun clearSuspiciousCallJournalError() {
        _uiState.update { it.copy(suspiciousCallJournalErrorMessage = null) }
    }

    fun buildSuspiciousCallJournalShareText(): String = buildCurrentSuspiciousCallJournalShareText()

}
