/*
 * Acts as the dismiss callback for the add-success dialog. Invoking it hides the dialog and clears
 * the text inputs that belong to the current tab. It then refreshes that tab's data in a coroutine
 * on the supplied scope. The synchronous part only writes Compose state, while scrolling,
 * reloading and focus requests run afterwards, in that order for tabs 0 and 2. The lists and flags
 * are shared MutableState objects passed through to loadAvailableContacts and loadTrustedContacts.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AddSuccessDismissAction(
    private val scope: CoroutineScope,
    private val showAddSuccessDialog: MutableState<Boolean>,
    private val selectedTabIndex: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val manualName: MutableState<String>,
    private val manualPhone: MutableState<String>,
    private val selectedSearchText: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val availableSearchFocusRequester: FocusRequester,
    private val selectedScrollState: ScrollState,
    private val selectedSearchFocusRequester: FocusRequester,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        setShowAddSuccessDialog(showAddSuccessDialog, false)
        // A tab index other than 0, 1 or 2 matches no branch, so no field is cleared here and
        // nothing is reloaded below.
        when (getSelectedTabIndex(selectedTabIndex)) {
            0 -> setSearchText(searchText, "")
            1 -> {
                setManualName(manualName, "")
                setManualPhone(manualPhone, "")
            }
            2 -> setSelectedSearchText(selectedSearchText, "")
        }

        scope.launch {
            // The tab index is read again when the coroutine runs, so if the tab changed after the
            // clearing above, the reload follows the new tab.
            when (getSelectedTabIndex(selectedTabIndex)) {
                0 -> {
                    availableScrollState.animateScrollTo(0)
                    loadAvailableContacts(
                        contactsPermissionGranted,
                        repository,
                        trustedContacts,
                        hasLoadedTrustedContacts,
                        results,
                        context,
                        ""
                    )
                    availableSearchFocusRequester.requestFocus()
                }
                1 -> loadTrustedContacts(repository, trustedContacts, hasLoadedTrustedContacts)
                2 -> {
                    selectedScrollState.animateScrollTo(0)
                    // Tab 2 filters with searchText, the tab-0 query, rather than the
                    // selectedSearchText just cleared; focus is requested only after this call
                    // returns.
                    loadAvailableContacts(
                        contactsPermissionGranted,
                        repository,
                        trustedContacts,
                        hasLoadedTrustedContacts,
                        results,
                        context,
                        getSearchText(searchText)
                    )
                    selectedSearchFocusRequester.requestFocus()
                }
            }
        }
    }
}
