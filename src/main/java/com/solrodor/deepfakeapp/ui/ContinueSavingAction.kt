/*
 * Builds the handler for moving on from contact selection. If contactsSavedToServerState is
 * already true, it calls onSuccess at once. Otherwise it passes onSuccess and all the state
 * holders to saveSelectedContactsAndContinue, which is then responsible for the save and for
 * continuing. The flag is read on each invocation, so a change to it between clicks changes which
 * path the next click takes.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import kotlinx.coroutines.CoroutineScope

// קובץ: ContinueSavingAction.kt
//
// טיפול בלחיצה על הבא: אם כבר נשמר ממשיך מיד, אחרת שומר את אנשי הקשר הנבחרים וממשיך.
internal fun ContinueSavingAction(
    onSuccess: () -> Unit,
    contactsSavedToServerState: MutableState<Boolean>,
    scope: CoroutineScope,
    isSavingState: MutableState<Boolean>,
    safeContactsState: MutableState<List<SelectableContactResponse>>,
    showEmptySaveDialogState: MutableState<Boolean>,
    context: Context,
    alreadySavedPhonesState: MutableState<Set<String>>,
    messageTitleState: MutableState<String>,
    messageTextState: MutableState<String>,
    showMessageDialogState: MutableState<Boolean>,
    savedContactStatusesState: MutableState<Map<String, ProfileTrustedContactDto>>,
    savingPhoneState: MutableState<String>,
): () -> Unit {
    return {
        // A true flag bypasses the save call entirely, so onSuccess runs without touching
        // isSavingState, savingPhoneState or the dialog state.
        if (getContactsSavedToServer(contactsSavedToServerState)) {
            onSuccess()
        } else {
            // onSuccess is forwarded rather than called here, so whether and when the flow
            // continues depends on saveSelectedContactsAndContinue.
            saveSelectedContactsAndContinue(
                scope,
                isSavingState,
                safeContactsState,
                showEmptySaveDialogState,
                context,
                onSuccess,
                alreadySavedPhonesState,
                messageTitleState,
                messageTextState,
                showMessageDialogState,
                savedContactStatusesState,
                contactsSavedToServerState,
                savingPhoneState,
                false
            )
        }
    }
}
