/*
 * Suspending effect that scrolls the list back to the top and then reloads the available contacts,
 * filtered by the current search text. Because it suspends, it must be called from a coroutine.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

suspend fun loadContactsEffect(
    selectedScrollState: ScrollState,
    searchText: MutableState<String>,
    contactsPermissionGranted: MutableState<Boolean>,
    repository: ProfileRepository,
    trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    hasLoadedTrustedContacts: MutableState<Boolean>,
    results: MutableState<List<SelectableContactResponse>>,
    context: Context
) {
    // animateScrollTo suspends until the animation finishes, so loading starts only after the list
    // is at position 0.
    selectedScrollState.animateScrollTo(0)

    // The search text is read once here, so the load uses the query as it stood when this effect
    // ran.
    val query = getSearchText(searchText)

    loadAvailableContacts(
        contactsPermissionGranted,
        repository,
        trustedContacts,
        hasLoadedTrustedContacts,
        results,
        context,
        query
    )
}
