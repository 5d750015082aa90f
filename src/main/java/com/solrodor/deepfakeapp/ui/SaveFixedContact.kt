/*
 * Validates and saves a contact the user corrected in the fix dialog, as a no-argument callback
 * that holds all the screen state it touches. It reads the fixed name and phone states and checks
 * them in order: empty name, phone format, then two duplicate sources. Only then does it hand the
 * contact to addContactToSelected. On success it clears the dialog and search inputs, starts an
 * asynchronous refresh of the available contacts in the given scope, and shows a message. The
 * states are shared with the other dialog callbacks in this package, so clearing them here also
 * resets what those dialogs show.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private class SaveFixedContact(
    private val scope: CoroutineScope,
    private val fixedNameState: MutableState<String>,
    private val fixedPhoneState: MutableState<String>,
    private val messageTitleState: MutableState<String>,
    private val messageTextState: MutableState<String>,
    private val showMessageDialogState: MutableState<Boolean>,
    private val alreadySavedPhonesState: MutableState<Set<String>>,
    private val safeContactsState: MutableState<List<SelectableContactResponse>>,
    private val contactToFixState: MutableState<SelectableContactResponse?>,
    private val contactsSavedToServerState: MutableState<Boolean>,
    private val resultsState: MutableState<List<SelectableContactResponse>>,
    private val lastAddedContactMessageState: MutableState<String>,
    private val showFixDialogState: MutableState<Boolean>,
    private val searchTextState: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val availableSearchFocusRequester: FocusRequester,
    private val contactsPermissionGrantedState: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        // Trimmed so a name made only of spaces counts as blank and the saved name has no stray
        // edges.
        val fixedName = getFixedName(fixedNameState).trim()
        // Normalized again although the phone listener already normalizes input, so every check
        // and the saved contact use the same form.
        val fixedPhone = normalizePhone(getFixedPhone(fixedPhoneState))

        // Branches are tested top to bottom, and the first matching rule shows its message and
        // stops; nothing is saved unless every check passes.
        when {
            fixedName.isBlank() -> {
                showMessage(
                    messageTitle = messageTitleState,
                    messageText = messageTextState,
                    showMessageDialog = showMessageDialogState,
                    title = "שגיאה",
                    text = "יש להזין שם מלא"
                )
            }
            // Rejects any normalized number that isMobilePhone does not accept.
            !isMobilePhone(fixedPhone) -> {
                showMessage(
                    messageTitle = messageTitleState,
                    messageText = messageTextState,
                    showMessageDialog = showMessageDialogState,
                    title = "שגיאה",
                    text = "מספר הטלפון חייב להתחיל ב\u05be05 ולהכיל בדיוק 10 ספרות"
                )
            }
            // Duplicates are checked against two sources: the set of phones already saved, and the
            // in-memory safe contact list below.
            getAlreadySavedPhones(alreadySavedPhonesState).contains(fixedPhone) -> {
                showMessage(
                    messageTitle = messageTitleState,
                    messageText = messageTextState,
                    showMessageDialog = showMessageDialogState,
                    title = "שגיאה",
                    text = "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                )
            }
            // Stored numbers are normalized before comparing, so an entry kept in another format
            // still matches the normalized input.
            getSafeContacts(safeContactsState).any {
                normalizePhone(it.phone_number) == fixedPhone
            } -> {
                showMessage(
                    messageTitle = messageTitleState,
                    messageText = messageTextState,
                    showMessageDialog = showMessageDialogState,
                    title = "שגיאה",
                    text = "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                )
            }
            else -> {
                // Fixing an existing contact keeps its id. A new entry gets an id built from the
                // phone, so phone 0521234567 gives fixed_0521234567, and the same number always
                // maps to the same id.
                val contactId = getContactToFix(contactToFixState)?.id ?: "fixed_$fixedPhone"

                // The saved contact carries the trimmed name and the normalized phone, and the
                // returned flag decides whether the cleanup below runs.
                val success = addContactToSelected(
                    contactsSavedToServer = contactsSavedToServerState,
                    messageTitle = messageTitleState,
                    messageText = messageTextState,
                    showMessageDialog = showMessageDialogState,
                    alreadySavedPhones = alreadySavedPhonesState,
                    safeContacts = safeContactsState,
                    results = resultsState,
                    contact = SelectableContactResponse(
                        id = contactId,
                        display_name = fixedName,
                        phone_number = fixedPhone
                    )
                )

                // On false none of the cleanup runs, so the dialog stays open and keeps the user's
                // input.
                if (success) {
                    setLastAddedContactMessage(
                        lastAddedContactMessageState,
                        "איש הקשר נוסף בהצלחה לבחירה לאימות."
                    )

                    // Closes the dialog and clears the fix inputs and the search text, so the next
                    // fix starts empty.
                    setShowFixDialog(showFixDialogState, false)
                    setContactToFix(contactToFixState, null)
                    setFixedName(fixedNameState, "")
                    setFixedPhone(fixedPhoneState, "")
                    setSearchText(searchTextState, "")

                    // launch returns at once, so the success message below is shown without
                    // waiting for the list reload to finish.
                    scope.launch {
                        refreshAvailableContacts(
                            availableScrollState = availableScrollState,
                            availableSearchFocusRequester = availableSearchFocusRequester,
                            contactsPermissionGrantedState = contactsPermissionGrantedState,
                            resultsState = resultsState,
                            repository = repository,
                            context = context
                        )
                    }

                    // Reads back the message just stored, so the dialog text matches the saved
                    // last-added message.
                    showMessage(
                        messageTitle = messageTitleState,
                        messageText = messageTextState,
                        showMessageDialog = showMessageDialogState,
                        title = "הצלחה",
                        text = getLastAddedContactMessage(lastAddedContactMessageState)
                    )
                }
            }
        }
    }
}
