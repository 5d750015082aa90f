package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val sessionManager = SessionManager(application.applicationContext)
    private val profileRepository = ProfileRepository(
        tokenManager = sessionManager,
        unauthorizedHandler = { message -> sessionManager.clearSession(message) }
    )

    private val _uiState = MutableStateFlow(ProfileUiState())

    fun moveToPreviousPhoneLogEvent() {
        _uiState.update {
            // Clamped at 0, so stepping back from the first event leaves the selection where it
            // is.
            it.copy(phoneLogCurrentIndex = (it.phoneLogCurrentIndex - 1).coerceAtLeast(0))
        }
    }

    fun moveToNextPhoneLogEvent() {
        val state = _uiState.value
        // Ignores taps while any load is running, so two appends cannot fetch the same page at
        // once.
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) return

        if (state.phoneLogCurrentIndex < state.phoneLogEvents.lastIndex) {
            _uiState.update { it.copy(phoneLogCurrentIndex = it.phoneLogCurrentIndex + 1) }
            return
        }

        if (!state.phoneLogHasMore) return

        val previousLoadedCount = state.phoneLogEvents.size
        // The first event of the next page will sit at the current size. For example, with 100
        // events loaded, indexes 0..99, the new selection is 100.
        val nextIndex = previousLoadedCount
        // coerceAtLeast(1) makes page 1 the lowest page ever requested, even when the stored page
        // is 0 or negative.
        val nextPage = (state.phoneLogPage + 1).coerceAtLeast(1)

        viewModelScope.launch {
            loadPhoneLogPage(page = nextPage, append = true, requestedSelectionIndex = nextIndex)
        }
    }

    fun moveToLastPhoneLogEvent() {
        val state = _uiState.value
        if (state.isPhoneLogLoading || state.isPhoneLogLoadingMore) return

        if (!state.phoneLogHasMore) {
            _uiState.update {
                it.copy(phoneLogCurrentIndex = it.phoneLogEvents.lastIndex.coerceAtLeast(0))
            }
            return
        }

        viewModelScope.launch {
            val initialState = _uiState.value
            if (initialState.phoneLogHasMore) {
                // Tracks the last page number seen, so a response whose page does not exceed it
                // ends the loop instead of re-requesting the same page forever.
                var safetyLoadedPage = initialState.phoneLogPage
                loadPhoneLogPage(page = (safetyLoadedPage + 1).coerceAtLeast(1), append = true)

                // Keep paging until the last page, a failed load, or a page number that stops advancing.
                while (true) {
                    val refreshedState = _uiState.value
                    val canLoadMore = refreshedState.phoneLogErrorMessage == null &&
                        refreshedState.phoneLogHasMore &&
                        refreshedState.phoneLogPage > safetyLoadedPage

                    if (!canLoadMore) break

                    safetyLoadedPage = refreshedState.phoneLogPage
                    loadPhoneLogPage(page = (refreshedState.phoneLogPage + 1).coerceAtLeast(1), append = true)
                }
            }

            // Runs even when paging stops on an error, so the selection still lands on the last
            // event actually loaded; coerceAtLeast(0) keeps it at 0 when the list is empty.
            _uiState.update {
                it.copy(phoneLogCurrentIndex = it.phoneLogEvents.lastIndex.coerceAtLeast(0))
            }
        }
    }
    private suspend fun loadPhoneLogPage(
        page: Int,
        append: Boolean,
        requestedSelectionIndex: Int? = null
    ) {
        // The error is cleared before the request, so a later error check reads only this load's
        // result.
        _uiState.update {
            it.copy(
                isPhoneLogLoading = !append,
                isPhoneLogLoadingMore = append,
                phoneLogErrorMessage = null
            )
        }

        try {
            val response = profileRepository.getPhoneLog(page, 100)

            if (!response.isSuccessful) {
                throw Exception(responseErrorMessage(response, "טעינת לוג הטלפונים נכשלה"))
            }

            val body = response.body()
                ?: throw Exception("השרת החזיר תשובה ריקה עבור לוג הטלפונים")

            // Prefers the server's message, then its details, skipping blank ones, before falling
            // back to the generic text.
            if (!body.success) {
                throw Exception(
                    body.message?.trim()?.takeIf { it.isNotBlank() }
                        ?: body.details?.trim()?.takeIf { it.isNotBlank() }
                        ?: "טעינת לוג הטלפונים נכשלה"
                )
            }

            val mappedEvents = body.events.map { it.toPhoneLogUiModel() }
            _uiState.update {
                val loadedEvents = if (append) {
                    (it.phoneLogEvents + mappedEvents).distinctBy { event -> event.id }
                } else {
                    mappedEvents.distinctBy { event -> event.id }
                }
                // A fresh load always selects the first event. An append selects the requested
                // index, or keeps the current one, clamped to the merged list, so a page that adds
                // only duplicates cannot leave the index past the end.
                val selectedIndex = when {
                    loadedEvents.isEmpty() -> 0
                    !append -> 0
                    requestedSelectionIndex != null -> requestedSelectionIndex.coerceIn(0, loadedEvents.lastIndex)
                    else -> it.phoneLogCurrentIndex.coerceIn(0, loadedEvents.lastIndex)
                }
                it.copy(
                    isPhoneLogLoading = false,
                    isPhoneLogLoadingMore = false,
                    phoneLogTitle = body.title?.trim()?.takeIf { title -> title.isNotBlank() } ?: "לוג טלפונים",
                    phoneLogEvents = loadedEvents,
                    phoneLogPage = body.page,
                    phoneLogPageSize = body.page_size,
                    phoneLogTotalCount = body.total_count,
                    phoneLogHasMore = body.has_more,
                    phoneLogCurrentIndex = selectedIndex,
                    phoneLogErrorMessage = null
                )
            }
        } catch (error: Exception) {
            // A failure leaves the loaded events, page and index as they were; only the loading
            // flags and the error change.
            _uiState.update {
                it.copy(
                    isPhoneLogLoading = false,
                    isPhoneLogLoadingMore = false,
                    phoneLogErrorMessage = error.message ?: "טעינת לוג הטלפונים נכשלה"
                )
            }
        }
    }


    fun clearPhoneLogError() {
        _uiState.update { it.copy(phoneLogErrorMessage = null) }
    }

    fun buildPhoneLogShareText(): String {
        return buildCurrentPhoneLogShareText()
    }

    fun buildCurrentPhoneLogShareText(): String {
        val state = _uiState.value
        val currentEvent = state.currentPhoneLogEvent ?: return buildString {
            append(state.phoneLogTitle)
            append("\n\nלא נמצאה רשומה לשיתוף")
        }

        return buildString {
            append(state.phoneLogTitle)
            appendLine()
            appendLine("רשומה ${state.phoneLogCurrentPosition} מתוך ${state.phoneLogTotalCount}")
            appendLine()
            appendPhoneLogEvent(currentEvent)
        }.trim()
    }

}
