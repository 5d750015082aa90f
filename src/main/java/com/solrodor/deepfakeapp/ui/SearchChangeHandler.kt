/*
 * Acts as the search field's change callback. It first stores the new text synchronously, so the
 * field shows the keystroke at once. It then launches a coroutine that scrolls the available list
 * to the top and reloads results for the stored text.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SearchChangeHandler(
    private val scope: CoroutineScope,
    private val searchText: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val repository: ProfileRepository,
    private val context: Context
) : (String) -> Unit {
    override fun invoke(text: String) {
        setSearchText(searchText, text)
        // The refresh is launched rather than called because it suspends, and this plain callback
        // must return at once.
        scope.launch {
            refreshSearchContacts(
                availableScrollState,
                searchText,
                contactsPermissionGranted,
                results,
                repository,
                context
            )
        }
    }
}
