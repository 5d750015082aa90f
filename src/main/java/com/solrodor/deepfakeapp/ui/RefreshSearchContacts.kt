/*
 * Scrolls the available-contacts list back to the top, then reloads it filtered by the current
 * search text.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

internal suspend fun refreshSearchContacts(
    availableScrollState: ScrollState,
    searchText: MutableState<String>,
    contactsPermissionGranted: MutableState<Boolean>,
    results: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context
) {
    availableScrollState.animateScrollTo(0)
    // The query is read only after the scroll finishes, so text typed during the animation is the
    // text used.
    refreshContacts(
        contactsPermissionGranted,
        results,
        repository,
        context,
        getSearchText(searchText)
    )
}
