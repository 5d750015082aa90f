package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Handles a change to the available-contacts search text by storing it, scrolling the list to the
 * top and reloading the contacts for the new text.
 */
internal class ImpostorAlertContactsSearchHandler(
    private val scope: CoroutineScope,
    private val searchJob: MutableState<Job?>,
    private val searchText: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val availableContacts: MutableState<List<SelectableContactResponse>>,
    private val repository: ProfileRepository,
    private val context: Context
) : (String) -> Unit {

    override fun invoke(it: String) {
        searchText.value = it

        // The scroll animation suspends, so it and the reload run in a coroutine; the reload
        // starts only after the scroll finishes. The previous keystroke's coroutine is cancelled,
        // so only the load for the latest text can finish.
        searchJob.value?.cancel()
        searchJob.value = scope.launch {
            availableScrollState.animateScrollTo(
                0
            )

            loadAvailableContacts(
                contactsPermissionGranted = contactsPermissionGranted,
                availableContacts = availableContacts,
                repository = repository,
                context = context,
                searchText = searchText.value
            )
        }
    }
}
