/*
 * Builds the click handler for adding a contact typed in by hand. It reads the name and phone from
 * state, then runs a chain of checks that each end in an error dialog. Only when every check
 * passes does it hand a new contact to addContactToSelected. All inputs are MutableState holders,
 * so the returned lambda reads the current values on every click rather than values captured when
 * it was built.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.SelectableContactResponse

// קובץ: AddManualContactAction.kt
//
// טיפול בהוספת איש קשר ידני: ולידציה, בדיקת כפילויות מול המספרים שכבר נשמרו ומול הבחירה הזמנית, ואז הוספה לבחירה.
internal fun AddManualContactAction(
    manualNameState: MutableState<String>,
    manualPhoneState: MutableState<String>,
    messageTitleState: MutableState<String>,
    messageTextState: MutableState<String>,
    showMessageDialogState: MutableState<Boolean>,
    alreadySavedPhonesState: MutableState<Set<String>>,
    safeContactsState: MutableState<List<SelectableContactResponse>>,
    contactsSavedToServerState: MutableState<Boolean>,
    resultsState: MutableState<List<SelectableContactResponse>>,
    lastAddedContactMessageState: MutableState<String>,
    selectedTabIndexState: MutableState<Int>,
    addModeState: MutableState<Int>,
): () -> Unit {
    return {
        // The name is trimmed and the phone normalized before any check, so the blank, format and
        // duplicate tests all see the same form that is later stored in the new contact.
        val name = getManualName(manualNameState).trim()
        val phone = normalizePhone(getManualPhone(manualPhoneState))
        // The selection is read once per click, and this snapshot is what the duplicate check
        // against the selection uses.
        val currentSafeContacts = getSafeContacts(safeContactsState)

        // when takes the first true branch, so each click shows at most one error dialog. The
        // order is: name present, phone present, mobile format, already-saved set, current
        // selection.
        when {
            name.isBlank() -> {
                showMessage(
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    "שגיאה",
                    "יש להזין שם מלא"
                )
            }
            phone.isBlank() -> {
                showMessage(
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    "שגיאה",
                    "יש להזין מספר טלפון"
                )
            }
            !isMobilePhone(phone) -> {
                showMessage(
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    "שגיאה",
                    "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות"
                )
            }
            // Both duplicate branches show the same message. This one looks the phone up directly
            // in alreadySavedPhonesState.
            getAlreadySavedPhones(alreadySavedPhonesState).contains(phone) -> {
                showMessage(
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    "שגיאה",
                    "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                )
            }
            // Each stored number is normalized before comparing, so a number kept in a different
            // format still counts as a duplicate.
            currentSafeContacts.any { normalizePhone(it.phone_number) == phone } -> {
                showMessage(
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    "שגיאה",
                    "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                )
            }
            else -> {
                // The id is the phone with a manual_ prefix; for example, a phone of 0521234567
                // gives the id manual_0521234567.
                val addedSuccessfully = addContactToSelected(
                    contactsSavedToServerState,
                    messageTitleState,
                    messageTextState,
                    showMessageDialogState,
                    alreadySavedPhonesState,
                    safeContactsState,
                    resultsState,
                    SelectableContactResponse(
                        "manual_$phone",
                        name,
                        phone
                    )
                )

                // The fields are cleared and the tab and add mode changed only when
                // addContactToSelected returns true. On false, this lambda changes nothing
                // further.
                if (addedSuccessfully) {
                    setLastAddedContactMessage(lastAddedContactMessageState, "איש הקשר נוסף בהצלחה לבחירה לאימות.")

                    setManualName(manualNameState, "")
                    setManualPhone(manualPhoneState, "")
                    setSelectedTabIndex(selectedTabIndexState, 1)
                    setAddMode(addModeState, 1)

                    // The success text is read back from lastAddedContactMessageState right after
                    // being set, so the dialog shows exactly what that state holds.
                    showMessage(
                        messageTitleState,
                        messageTextState,
                        showMessageDialogState,
                        "הצלחה",
                        getLastAddedContactMessage(lastAddedContactMessageState)
                    )
                }
            }
        }
    }
}
