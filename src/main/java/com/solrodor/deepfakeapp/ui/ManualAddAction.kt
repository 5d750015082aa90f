/*
 * Handles adding a contact typed by hand: it trims the name, normalizes the phone, and clears both
 * input fields only when the entry passes the local checks. It then always hands the cleaned pair,
 * with the contact list, limit, callbacks and dialog state, to validateAndCreate.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto

internal class ManualAddAction(
    private val selectedPhones: Set<String>,
    private val contacts: List<ImpostorAlertContactDto>,
    private val maxContacts: Int,
    private val manualName: MutableState<String>,
    private val manualPhone: MutableState<String>,
    private val onClearMessage: () -> Unit,
    private val onCreate: (String, String) -> Unit,
    private val localDialogTitle: MutableState<String>,
    private val localDialogText: MutableState<String>,
    private val localDialogVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        val name =
            manualName.value.trim()

        val phone =
            normalizeAlertPhone(
                manualPhone.value
            )

        // The fields are cleared only when all of these hold: the name and phone are non-blank,
        // the phone passes isMobileAlertPhone, it is not already selected, and the list is below
        // maxContacts. Otherwise the typed text stays in the fields.
        if (
            name.isNotBlank() &&
            phone.isNotBlank() &&
            isMobileAlertPhone(
                phone = phone
            ) &&
            phone !in selectedPhones &&
            contacts.size < maxContacts
        ) {
            manualName.value = ""

            manualPhone.value = ""
        }

        // This runs even when the checks above fail, so rejected input still reaches
        // validateAndCreate with the trimmed name and normalized phone.
        validateAndCreate(
            contacts = contacts,
            maxContacts = maxContacts,
            onClearMessage = onClearMessage,
            onCreate = onCreate,
            localDialogTitle = localDialogTitle,
            localDialogText = localDialogText,
            localDialogVisible = localDialogVisible,
            name = name,
            phone = phone
        )
    }
}
