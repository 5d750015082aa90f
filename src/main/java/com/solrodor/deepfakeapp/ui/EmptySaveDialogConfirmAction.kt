/*
 * Confirms the empty-save dialog by closing it and then calling saveSelectedContactsAndContinue
 * with every state holder it was built with, plus allowWithoutContact set to true. The class is a
 * plain () -> Unit, so it can be passed wherever a click callback is expected. It keeps no state
 * of its own. All holders are shared with the caller, so any writes made here or by the called
 * function are seen by whoever reads those holders.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import kotlinx.coroutines.CoroutineScope

private class EmptySaveDialogConfirmAction(
    private val showEmptySaveDialog: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val isSaving: MutableState<Boolean>,
    private val safeContacts: MutableState<List<SelectableContactResponse>>,
    private val context: Context,
    private val onSuccess: () -> Unit,
    private val alreadySavedPhones: MutableState<Set<String>>,
    private val messageTitle: MutableState<String>,
    private val messageText: MutableState<String>,
    private val showMessageDialog: MutableState<Boolean>,
    private val savedContactStatuses: MutableState<Map<String, ProfileTrustedContactDto>>,
    private val contactsSavedToServer: MutableState<Boolean>,
    private val savingPhone: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The dialog flag is cleared first, so the dialog is already hidden before the save call
        // starts.
        showEmptySaveDialog.value = false
        saveSelectedContactsAndContinue(
            scope = scope,
            isSaving = isSaving,
            safeContacts = safeContacts,
            showEmptySaveDialog = showEmptySaveDialog,
            context = context,
            onSuccess = onSuccess,
            alreadySavedPhones = alreadySavedPhones,
            messageTitle = messageTitle,
            messageText = messageText,
            showMessageDialog = showMessageDialog,
            savedContactStatuses = savedContactStatuses,
            contactsSavedToServer = contactsSavedToServer,
            savingPhone = savingPhone,
            allowWithoutContact = true
        )
    }
}
