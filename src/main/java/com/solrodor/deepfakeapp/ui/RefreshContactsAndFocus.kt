/*
 * Scrolls the available-contacts list to the top, reloads it with no query, then gives the search
 * field focus. Each step suspends and finishes before the next one starts.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

internal suspend fun refreshContactsAndFocus(
    availableScrollState: ScrollState,
    availableSearchFocusRequester: FocusRequester,
    contactsPermissionGranted: MutableState<Boolean>,
    results: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context
) {
    availableScrollState.animateScrollTo(0)
    // The empty query matches the search text that AddContactAction clears just before it launches
    // this.
    refreshContacts(
        contactsPermissionGranted,
        results,
        repository,
        context,
        ""
    )
    availableSearchFocusRequester.requestFocus()
}
