/*
 * Loads contact data for whichever tab is selected when run is called. Tab 0 loads available
 * contacts filtered by the current search text, and tabs 1 and 2 both load the trusted contacts
 * list. Results land in the shared MutableState holders passed to the constructor.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

internal class TrustedContactsObserverLoader(
    private val selectedTabIndex: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context
) {
    /**
     * Must be called from a coroutine because it suspends; any tab index other than 0, 1 or 2
     * leaves all state unchanged.
     */
    suspend fun run() {
        when (getSelectedTabIndex(selectedTabIndex)) {
            0 -> {
                val currentSearchText = getSearchText(searchText)
                loadAvailableContacts(
                    contactsPermissionGranted,
                    repository,
                    trustedContacts,
                    hasLoadedTrustedContacts,
                    results,
                    context,
                    currentSearchText
                )
            }
            1, 2 -> loadTrustedContacts(repository, trustedContacts, hasLoadedTrustedContacts)
        }
    }
}
