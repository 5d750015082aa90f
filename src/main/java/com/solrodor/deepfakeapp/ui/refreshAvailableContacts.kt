/*
 * Resets the available contacts view. It scrolls the list to the top, reloads it with an empty
 * query, then focuses its search field, and each step finishes before the next one starts.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

internal suspend fun refreshAvailableContacts(
    availableScrollState: ScrollState,
    availableSearchFocusRequester: FocusRequester,
    contactsPermissionGrantedState: MutableState<Boolean>,
    resultsState: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context
) {
    // animateScrollTo suspends until the animation ends, so the reload starts with the list
    // already at its top.
    availableScrollState.animateScrollTo(0)

    refreshContacts(
        contactsPermissionGranted = contactsPermissionGrantedState,
        results = resultsState,
        repository = repository,
        context = context,
        query = ""
    )

    // The requester must be attached to a composable by this point, or Compose throws.
    availableSearchFocusRequester.requestFocus()
}
