/*
 * Binds one selectable contact and its phone, so that invoking this callback forwards the
 * contact's contact_name and that phone to validateAndCreate, together with the list, limit,
 * callbacks and dialog state. Unlike ManualAddAction, it runs no local checks, clears no fields
 * and does not normalize the phone itself, so normalizedPhone is passed on exactly as the caller
 * supplied it.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse

internal class ValidateAndCreateContact(
    private val contact: SelectableContactResponse,
    private val normalizedPhone: String,
    private val contacts: List<ImpostorAlertContactDto>,
    private val maxContacts: Int,
    private val onClearMessage: () -> Unit,
    private val onCreate: (String, String) -> Unit,
    private val localDialogTitle: MutableState<String>,
    private val localDialogText: MutableState<String>,
    private val localDialogVisible: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        validateAndCreate(
            contacts = contacts,
            maxContacts = maxContacts,
            onClearMessage = onClearMessage,
            onCreate = onCreate,
            localDialogTitle = localDialogTitle,
            localDialogText = localDialogText,
            localDialogVisible = localDialogVisible,
            name = contact.contact_name,
            phone = normalizedPhone
        )
    }
}
