/*
 * Reacts to each search-box change by storing the new text. It then launches a coroutine in the
 * given scope that scrolls the available-contacts list to the top and reloads it through
 * loadAvailableContacts. Successive calls share loadJob, which ties each launch to the one before
 * it.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class SearchTextChangeHandler(
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context,
) : (String) -> Unit {
    /**
     * Holds the most recent launch. It is null until the first change and is replaced on every
     * call.
     */
    private var loadJob: Job? = null

    override fun invoke(it: String) {
        setSearchText(searchText, it)
        // Each keystroke starts its own coroutine and cancels the previous one, so only the load
        // for the latest query can finish.
        loadJob?.cancel()
        loadJob = scope.launch {
            // The scroll suspends, so a cancel that arrives mid-scroll stops this job before any
            // load begins.
            availableScrollState.animateScrollTo(0)
            // The query is read back from searchText at this point rather than taken from the
            // invoke argument.
            loadAvailableContacts(
                permissionGranted = contactsPermissionGranted,
                repository = repository,
                trustedContacts = trustedContacts,
                hasLoadedTrustedContacts = hasLoadedTrustedContacts,
                results = results,
                context = context,
                rawQuery = getSearchText(searchText),
            )
        }
    }
}
