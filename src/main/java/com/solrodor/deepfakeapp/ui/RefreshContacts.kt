/*
 * Runs the caller's refresh callback, then reloads the available device contacts into the shared
 * list. The reload happens only when permission is granted and the add tab shows contacts-list
 * mode. Because the function suspends, callers must invoke it from a coroutine.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository

private suspend fun refreshContacts(
    onRefresh: () -> Unit,
    contactsPermissionGranted: MutableState<Boolean>,
    selectedTabIndex: MutableState<Int>,
    addMode: MutableState<Int>,
    searchText: MutableState<String>,
    availableContacts: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context
) {
    // This runs first on every call, even when no reload follows.
    onRefresh()

    // Reload device contacts only while the add tab shows the contacts-list mode.
    if (
        contactsPermissionGranted.value &&
        selectedTabIndex.value == 0 &&
        addMode.value == 0
    ) {
        // The search text is read once here, so later edits do not affect this reload.
        loadAvailableContacts(
            contactsPermissionGranted,
            availableContacts,
            repository,
            context,
            searchText.value
        )
    }
}
