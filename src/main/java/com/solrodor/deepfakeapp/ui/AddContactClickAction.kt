/*
 * Handles a click on a contact's add button by either saving the contact as trusted or opening a
 * landline-correction dialog. The class holds every Compose state either path needs. The save path
 * passes many of those states straight through to addTrustedContact, so the caller must supply the
 * same MutableState objects its UI reads. isMobileNumber is fixed at construction and picks the
 * branch on every call.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope

private class AddContactClickAction(
    private val isMobileNumber: Boolean,
    private val contact: SelectableContactResponse,
    private val normalizedPhone: String,
    private val scope: CoroutineScope,
    private val messageTitle: MutableState<String>,
    private val messageText: MutableState<String>,
    private val showMessageDialog: MutableState<Boolean>,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val savingPhone: MutableState<String>,
    private val isSaving: MutableState<Boolean>,
    private val selectedTabIndex: MutableState<Int>,
    private val repository: ProfileRepository,
    private val searchText: MutableState<String>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context,
    private val lastAddedContactMessage: MutableState<String>,
    private val showAddSuccessDialog: MutableState<Boolean>,
    private val contactToFix: MutableState<SelectableContactResponse?>,
    private val fixedName: MutableState<String>,
    private val fixedPhone: MutableState<String>,
    private val showLandlineInfoDialog: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        // The mobile branch delegates the save to addTrustedContact with isTrusted set to true. It
        // passes the normalized phone rather than the contact's own phone_number, along with the
        // states for messages, tab, search and results.
        if (isMobileNumber) {
            addTrustedContact(
                scope = scope,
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
                showAddSuccessDialog = showAddSuccessDialog,
                contactName = contact.contact_name,
                phone = normalizedPhone,
                isTrusted = true
            )
        } else {
            // Not a mobile number: open the landline dialog so the user can enter a replacement number
            contactToFix.value = contact.copy(phone_number = normalizedPhone)
            // The name is trimmed before it prefills the dialog. The phone field starts empty so
            // the user types a new number instead of resubmitting the landline.
            fixedName.value = contact.contact_name.trim()
            fixedPhone.value = ""
            // The dialog flag is set after contactToFix and both fields are filled, so the values
            // the dialog shows are already in place when it opens.
            showLandlineInfoDialog.value = true
        }
    }

}
