/*
 * Serves as the dismiss callback for the remove-success dialog. Calling it hides the dialog and
 * empties the selected-tab search text at once. It then launches a coroutine on the given scope
 * that calls refreshAvailableContacts with the selected tab's scroll state and the shared contact
 * state. Because the state writes happen before the launch, the cleared query is already in place
 * when the refresh starts.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveSuccessDismissAction(
    private val scope: CoroutineScope,
    private val showRemoveSuccessDialog: MutableState<Boolean>,
    private val selectedSearchText: MutableState<String>,
    private val selectedScrollState: ScrollState,
    private val searchText: MutableState<String>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        setShowRemoveSuccessDialog(showRemoveSuccessDialog, false)
        setSelectedSearchText(selectedSearchText, "")
        scope.launch {
            // Receives searchText, the available-tab query, not the selectedSearchText cleared
            // above.
            refreshAvailableContacts(
                selectedScrollState,
                searchText,
                contactsPermissionGranted,
                repository,
                trustedContacts,
                hasLoadedTrustedContacts,
                results,
                context
            )
        }
    }
}
