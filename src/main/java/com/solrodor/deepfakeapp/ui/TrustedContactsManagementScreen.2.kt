/*
 * Builds the pickable contact list for trusted-contact management and writes it into Compose state
 * holders supplied by the caller. When isEmulator() is true, candidates come from a repository
 * search; otherwise they come from the device phone book. Either way the fetch runs on the IO
 * dispatcher.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Refreshes the trusted contacts, then fetches selectable contacts for the search query,
// sorts them, and publishes the result.
internal suspend fun loadAvailableContacts(
    canSearch: MutableState<Boolean>,
    repository: ProfileRepository,
    trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    isLoading: MutableState<Boolean>,
    selectableContacts: MutableState<List<SelectableContactResponse>>,
    context: Context,
    query: String,
) {
    loadTrustedContacts(repository, trustedContacts, isLoading)
    // When searching is not allowed, the list is cleared rather than left stale, and the
    // trusted-contact refresh above has still run.
    if (!canSearch.value) {
        selectableContacts.value = emptyList()
        return
    }

    val cleanQuery = query.trim()
    val rawContacts = try {
        if (isEmulator()) {
            withContext(Dispatchers.IO) {
                repository.searchSelectableContacts(cleanQuery)
            }
        } else {
            withContext(Dispatchers.IO) {
                readPhoneContacts(context, cleanQuery)
            }
        }
    } catch (e: Exception) {
        Log.e("TRUSTED_CONTACTS_DEBUG", "Failed to load external contacts: ${e.message}", e)
        emptyList()
    }

    fun matchesAlphabeticSearch(contact: SelectableContactResponse): Boolean {
        // With a blank query no contact counts as a prefix match, so ordering falls back to name
        // alone.
        if (cleanQuery.isBlank()) return false
        return contact.contact_name.startsWith(cleanQuery, ignoreCase = true)
    }

    // Prefix matches come first because true sorts before false under descending order, then names
    // in case-sensitive order; with query "an", contacts "Bob", "Anna", "Andy" end as "Andy",
    // "Anna", "Bob".
    selectableContacts.value = sanitizeSelectableContactsForManagement(rawContacts, cleanQuery).sortedWith(
        compareByDescending<SelectableContactResponse> { matchesAlphabeticSearch(it) }
            .thenBy { it.contact_name },
    )
}
