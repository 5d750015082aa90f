/*
 * Checks a manually entered name and phone number against the screen's shared Compose state and,
 * if every check passes, passes the contact to the addTrustedContact coroutine extension. When a
 * check fails, it fills the shared title and text state, raises the message dialog and returns
 * before anything is cleared or sent. The checks run in a fixed order: blank name, blank phone,
 * mobile format, and then a duplicate test against the trusted contacts already loaded. On
 * success, both input fields are cleared before the add is launched on the given scope.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope

private class AddManualContactAction(
    private val manualName: MutableState<String>,
    private val manualPhone: MutableState<String>,
    private val messageTitle: MutableState<String>,
    private val messageText: MutableState<String>,
    private val showMessageDialog: MutableState<Boolean>,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val scope: CoroutineScope,
    private val savingPhone: MutableState<String?>,
    private val isSaving: MutableState<Boolean>,
    private val selectedTabIndex: MutableState<Int>,
    private val repository: ProfileRepository,
    private val searchText: MutableState<String>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context,
    private val lastAddedContactMessage: MutableState<String>,
    private val showAddSuccessDialog: MutableState<Boolean>
) {
    operator fun invoke() {

        val name = manualName.value.trim()
        // The phone is normalized before any check, so the blank, format and duplicate tests all
        // see the same normalized string.
        val phone = normalizePhone(manualPhone.value)

        if (name.isBlank()) {
            messageTitle.value = "שגיאה"
            messageText.value = "יש להזין שם מלא"
            showMessageDialog.value = true
            return
        }

        if (phone.isBlank()) {
            messageTitle.value = "שגיאה"
            messageText.value = "יש להזין מספר טלפון"
            showMessageDialog.value = true
            return
        }

        if (!isMobilePhone(phone)) {
            messageTitle.value = "שגיאה"
            messageText.value = "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות"
            showMessageDialog.value = true
            return
        }

        // Stored numbers are normalized the same way, so two spellings that normalize alike count
        // as a duplicate; an empty list never matches.
        val alreadyExists = trustedContacts.value.any {
            normalizePhone(it.phone_number) == phone
        }

        if (alreadyExists) {
            messageTitle.value = "שגיאה"
            messageText.value = "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
            showMessageDialog.value = true
            return
        }

        // The fields are cleared only after every check passes, so a rejected entry stays in place
        // for the user to correct.
        manualName.value = ""
        manualPhone.value = ""

        // keepManualTabAfterAdd is set to true here, and all the other shared state is passed
        // through as it is.
        scope.addTrustedContact(
            name = name,
            phone = phone,
            keepManualTabAfterAdd = true,
            messageTitle = messageTitle,
            messageText = messageText,
            showMessageDialog = showMessageDialog,
            trustedContacts = trustedContacts,
            savingPhone = savingPhone,
            isSaving = isSaving,
            selectedTabIndex = selectedTabIndex,
            repository = repository,
            searchText = searchText,
            contactsPermissionGranted = contactsPermissionGranted,
            hasLoadedTrustedContacts = hasLoadedTrustedContacts,
            results = results,
            context = context,
            lastAddedContactMessage = lastAddedContactMessage,
            showAddSuccessDialog = showAddSuccessDialog
        )
    }
}
