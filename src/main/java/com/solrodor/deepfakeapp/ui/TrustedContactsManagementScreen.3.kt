/*
 * Adds one trusted contact from a Compose screen, reporting every outcome through the MutableState
 * holders the caller passes in. Three local checks (name, phone format, duplicate) run first, and
 * any failure stops before a network call. Otherwise a coroutine saves through the repository on
 * the IO dispatcher, then either refreshes the lists and raises the success dialog or routes the
 * error to showMessage. savingPhone and isSaving mark the save in progress from before the launch
 * until the coroutine's finally block clears them.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Validates the entered contact, saves it on the server and refreshes the contact lists.
fun addTrustedContact(
    scope: CoroutineScope,
    messageTitle: MutableState<String>,
    messageText: MutableState<String>,
    showMessageDialog: MutableState<Boolean>,
    trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    savingPhone: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    selectedTabIndex: MutableState<Int>,
    repository: ProfileRepository,
    searchText: MutableState<String>,
    contactsPermissionGranted: MutableState<Boolean>,
    hasLoadedTrustedContacts: MutableState<Boolean>,
    availableContacts: MutableState<List<SelectableContactResponse>>,
    context: Context,
    lastAddedContactMessage: MutableState<String?>,
    showAddSuccessDialog: MutableState<Boolean>,
    name: String,
    phone: String,
    keepCurrentTab: Boolean = true
) {
    val cleanName = name.trim()
    // The phone is normalized once here so that the duplicate check below compares it with stored
    // numbers normalized the same way.
    val cleanPhone = normalizePhone(phone)

    if (cleanName.isBlank()) {
        showMessage(
            messageTitle = messageTitle,
            messageText = messageText,
            showMessageDialog = showMessageDialog,
            title = "שגיאה",
            text = "יש להזין שם מלא"
        )
        return
    }

    if (!isMobilePhone(cleanPhone)) {
        showMessage(
            messageTitle = messageTitle,
            messageText = messageText,
            showMessageDialog = showMessageDialog,
            title = "שגיאה",
            text = "מספר הטלפון חייב להתחיל ב\u05be05 ולהכיל בדיוק 10 ספרות"
        )
        return
    }

    // This checks only the locally loaded list. A number the list doesn't yet hold is caught later
    // by the server error-body check.
    val alreadyExists = trustedContacts.value.any {
        normalizePhone(it.phone_number) == cleanPhone
    }

    if (alreadyExists) {
        showMessage(
            messageTitle = messageTitle,
            messageText = messageText,
            showMessageDialog = showMessageDialog,
            title = "שגיאה",
            text = "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
        )
        return
    }

    // These are set before the launch so the UI can show progress for this number at once. Both
    // are reset in the finally block on every path.
    savingPhone.value = cleanPhone
    isSaving.value = true

    scope.launch {
        try {
            // The tab is captured before the network call. When keepCurrentTab is true, a tab the
            // user switches to during the save is set back to this one.
            val selectedTabBeforeAdd = selectedTabIndex.value

            val response = withContext(Dispatchers.IO) {
                repository.addTrustedContact(
                    name = cleanName,
                    phone = cleanPhone
                )
            }

            if (response.isSuccessful) {
                // The lists are refreshed before the tab and success dialog are set. The current
                // search text is passed along with the other states.
                loadAvailableContacts(
                    contactsPermissionGranted,
                    repository,
                    trustedContacts,
                    hasLoadedTrustedContacts,
                    availableContacts,
                    context,
                    searchText.value
                )

                selectedTabIndex.value = if (keepCurrentTab) {
                    selectedTabBeforeAdd
                } else {
                    // Otherwise the screen moves to the fixed tab index 2.
                    2
                }

                lastAddedContactMessage.value =
                    "איש הקשר נוסף בהצלחה לרשימת אנשי הקשר לאימות."

                showAddSuccessDialog.value = true

            } else {
                // A null error body becomes an empty string, which matches neither keyword and
                // falls through to the generic failure text.
                val errorText = response.errorBody()?.string().orEmpty()

                val text = when {
                    // The match ignores case, so a body such as "duplicate_phone" shows the same
                    // text as the local duplicate check.
                    errorText.contains("DUPLICATE", ignoreCase = true) ||
                            errorText.contains("ALREADY", ignoreCase = true) ->
                        "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."

                    else ->
                        "שמירת איש הקשר נכשלה"
                }

                showMessage(
                    messageTitle = messageTitle,
                    messageText = messageText,
                    showMessageDialog = showMessageDialog,
                    title = "שגיאה",
                    text = text
                )
            }

        } catch (e: Exception) {
            // Any exception from the repository call or the refresh lands here. It is logged with
            // its stack trace and shown as a communication error.
            Log.e(
                "TRUSTED_CONTACTS_DEBUG",
                "Add trusted contact failed: ${e.message}",
                e
            )

            showMessage(
                messageTitle = messageTitle,
                messageText = messageText,
                showMessageDialog = showMessageDialog,
                title = "שגיאה",
                text = "שגיאת תקשורת עם השרת"
            )

        } finally {
            // These lines run after success, server failure and exception alike, so the saving
            // indicator never stays on.
            isSaving.value = false
            savingPhone.value = null
        }
    }
}
