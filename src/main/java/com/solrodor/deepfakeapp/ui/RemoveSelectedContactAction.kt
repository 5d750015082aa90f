/*
 * Builds the handler that drops one contact from the pending selection. removeContactFromSelected
 * receives the saved flag, the selection, the saved-phone set, the search text and the results
 * together with the contact. After that the handler clears the selected-list search text, shows a
 * success dialog and scrolls the selected list to the top. The contact is fixed when the lambda is
 * built, so each row needs its own handler.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// קובץ: RemoveSelectedContactAction.kt
//
// הסרת קשר נבחר מהרשימה הזמנית.
internal fun RemoveSelectedContactAction(
    contact: SelectableContactResponse,
    scope: CoroutineScope,
    contactsSavedToServerState: MutableState<Boolean>,
    safeContactsState: MutableState<List<SelectableContactResponse>>,
    alreadySavedPhonesState: MutableState<Set<String>>,
    searchTextState: MutableState<String>,
    resultsState: MutableState<List<SelectableContactResponse>>,
    selectedSearchTextState: MutableState<String>,
    messageTitleState: MutableState<String>,
    messageTextState: MutableState<String>,
    showMessageDialogState: MutableState<Boolean>,
    selectedScrollState: ScrollState,
): () -> Unit {
    return {
        removeContactFromSelected(contactsSavedToServerState, safeContactsState, alreadySavedPhonesState, searchTextState, resultsState, contact)
        // Resetting the search text after a removal means the next look at the selected list
        // starts with an empty query.
        setSelectedSearchText(selectedSearchTextState, "")
        showMessage(
            messageTitleState,
            messageTextState,
            showMessageDialogState,
            "הצלחה",
            "איש הקשר הוסר בהצלחה מהבחירה לאימות."
        )
        // animateScrollTo is a suspend function, so it runs in a coroutine launched on scope. The
        // lambda returns before the scroll finishes, and the dialog state is already set by then.
        scope.launch { selectedScrollState.animateScrollTo(0) }
    }
}
