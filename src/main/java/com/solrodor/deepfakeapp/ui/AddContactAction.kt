/*
 * Handles a tap on one contact row's add button, choosing a path by whether the number was judged
 * mobile. For a mobile number it marks the phone as saving, passes a copy of the contact carrying
 * the normalized phone to addContactToSelected along with the shared dialog and list states, then
 * clears the saving marks. Only when that call reports success does it record and show a success
 * message, clear the search text and launch a list refresh. Otherwise it fills the landline-fix
 * states and raises that dialog instead. All state it touches is owned by the caller.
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

/**
 * Implements () -> Unit so an instance can be passed straight in as a click callback; it keeps
 * nothing of its own and only writes into the MutableState objects it was given.
 */
private class AddContactAction(
    private val isMobileNumber: Boolean,
    private val normalizedPhone: String,
    private val contact: SelectableContactResponse,
    private val scope: CoroutineScope,
    private val savingPhone: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val contactsSavedToServer: MutableState<Boolean>,
    private val messageTitle: MutableState<String>,
    private val messageText: MutableState<String>,
    private val showMessageDialog: MutableState<Boolean>,
    private val alreadySavedPhones: MutableState<Set<String>>,
    private val safeContacts: MutableState<List<SelectableContactResponse>>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val lastAddedContactMessage: MutableState<String?>,
    private val searchText: MutableState<String>,
    private val availableScrollState: ScrollState,
    private val availableSearchFocusRequester: FocusRequester,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val context: Context,
    private val contactToFix: MutableState<SelectableContactResponse?>,
    private val fixedName: MutableState<String>,
    private val fixedPhone: MutableState<String>,
    private val showLandlineInfoDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        if (isMobileNumber) {
            setSavingPhone(savingPhone, normalizedPhone)
            setIsSaving(isSaving, true)

            // The contact is copied with the normalized phone so the selected entry stores that
            // form rather than the raw one from the row.
            val added = addContactToSelected(
                contactsSavedToServer = contactsSavedToServer,
                messageTitle = messageTitle,
                messageText = messageText,
                showMessageDialog = showMessageDialog,
                alreadySavedPhones = alreadySavedPhones,
                safeContacts = safeContacts,
                results = results,
                contact = contact.copy(phone = normalizedPhone)
            )

            // The saving marks are cleared whatever the result, so a failed add leaves no row
            // stuck showing the spinner.
            setIsSaving(isSaving, false)
            setSavingPhone(savingPhone, null)

            if (added) {
                setLastAddedContactMessage(
                    lastAddedContactMessage,
                    "איש הקשר נוסף בהצלחה לבחירה לאימות."
                )
                setSearchText(searchText, "")

                // The refresh is launched because it suspends on the scroll animation, so invoke
                // returns and the success dialog below opens without waiting for it.
                scope.launch {
                    refreshContactsAndFocus(
                        availableScrollState,
                        availableSearchFocusRequester,
                        contactsPermissionGranted,
                        results,
                        repository,
                        context
                    )
                }

                // Reads the message back from the state just set instead of repeating the literal.
                showMessage(
                    messageTitle = messageTitle,
                    messageText = messageText,
                    showMessageDialog = showMessageDialog,
                    title = "הצלחה",
                    text = getLastAddedContactMessage(lastAddedContactMessage)
                )
            }
        } else {
            // Not a mobile number: open the landline dialog to enter a replacement phone
            setContactToFix(contactToFix, contact.copy(phone = normalizedPhone))
            // The name is trimmed of surrounding whitespace, and the replacement phone starts
            // empty so the user has to type one.
            setFixedName(fixedName, contact.contact_name.trim())
            setFixedPhone(fixedPhone, "")
            setShowLandlineInfoDialog(showLandlineInfoDialog, true)
        }
    }
}
