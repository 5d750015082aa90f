/*
 * Checks a corrected name and phone for a contact being fixed and, if they pass, closes the fix
 * dialog and hands the pair to addTrustedContact. The class is a zero-argument function object, so
 * it can be passed directly as a click handler. It holds Compose state for the form, the trusted
 * list and the contact search, and forwards most of it unchanged to addTrustedContact. The checks
 * run in a fixed order (blank name, phone format, duplicate), and only the first failure is shown.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope

private class ConfirmFixContactAction(
    private val fixedName: MutableState<String>,
    private val fixedPhone: MutableState<String>,
    private val messageTitle: MutableState<String?>,
    private val messageText: MutableState<String?>,
    private val showMessageDialog: MutableState<Boolean>,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val showFixDialog: MutableState<Boolean>,
    private val contactToFix: MutableState<SelectableContactResponse?>,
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
    private val lastAddedContactMessage: MutableState<String?>,
    private val showAddSuccessDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Trimming makes a whitespace-only name count as blank and keeps surrounding spaces out of
        // the saved name.
        val name = getFixedName(fixedName).trim()
        // The phone is normalized once, so the format check, the duplicate search and the saved
        // value all use the same form.
        val fixedPhoneNumber = normalizePhone(getFixedPhone(fixedPhone))

        when {
            name.isBlank() -> {
                showMessage(
                    messageTitle,
                    messageText,
                    showMessageDialog,
                    "שגיאה",
                    "יש להזין שם מלא"
                )
            }

            !isMobilePhone(fixedPhoneNumber) -> {
                showMessage(
                    messageTitle,
                    messageText,
                    showMessageDialog,
                    "שגיאה",
                    "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות"
                )
            }

            // Each stored number is normalized as well, so a difference in formatting alone cannot
            // hide a duplicate.
            getTrustedContacts(trustedContacts).any { normalizePhone(it.phone_number) == fixedPhoneNumber } -> {
                showMessage(
                    messageTitle,
                    messageText,
                    showMessageDialog,
                    title = "שגיאה",
                    text = "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                )
            }

            else -> {
                // The form state is cleared before the save starts. This is safe because name and
                // fixedPhoneNumber already hold local copies of the values.
                setShowFixDialog(showFixDialog, false)
                setContactToFix(contactToFix, null)
                setFixedName(fixedName, "")
                setFixedPhone(fixedPhone, "")

                // The save receives the coroutine scope and every state holder it may update,
                // together with the checked name and normalized phone.
                addTrustedContact(
                    scope,
                    messageTitle,
                    messageText,
                    showMessageDialog,
                    trustedContacts,
                    savingPhone,
                    isSaving,
                    selectedTabIndex,
                    repository,
                    searchText,
                    contactsPermissionGranted,
                    hasLoadedTrustedContacts,
                    results,
                    context,
                    lastAddedContactMessage,
                    showAddSuccessDialog,
                    name,
                    fixedPhoneNumber,
                    closeFixDialog = true
                )
            }
        }
    }
}
