package com.solrodor.deepfakeapp.profile

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ProfileViewModel(application: Application) : AndroidViewModel(application) {
    private val profileRepository = ProfileRepository.getInstance(application)
    private val _uiState = MutableStateFlow(ProfileUiState())

    fun createImpostorAlertContact(contactName: String, phoneNumber: String) {
        mutateImpostorAlertContact(
            fallbackError = "\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4",
            successMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05d5\u05e1\u05e3 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4 \u05dc\u05e8\u05e9\u05d9\u05de\u05ea \u05d0\u05e0\u05e9\u05d9 \u05d4\u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7 \u05e2\u05dc \u05e9\u05d9\u05d7\u05d5\u05ea \u05d4\u05ea\u05d7\u05d6\u05d5\u05ea."
        ) {
            profileRepository.createImpostorAlertContact(contactName, phoneNumber)
        }
    }

    fun updateImpostorAlertContact(id: String, contactName: String, phoneNumber: String) {
        mutateImpostorAlertContact(
            fallbackError = "\u05e2\u05d3\u05db\u05d5\u05df \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc",
            successMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e2\u05d5\u05d3\u05db\u05df \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4."
        ) {
            profileRepository.updateImpostorAlertContact(id, contactName, phoneNumber)
        }
    }

    // Runs a contact change, then reloads the contact list into the state.
    private fun mutateImpostorAlertContact(
        fallbackError: String,
        successMessage: String,
        action: suspend () -> retrofit2.Response<*>
    ) {
        // Saving flag, message and error are shared by create, update and delete; a second call
        // started before the first finishes clears the flag when either one ends, so the UI cannot
        // tell which operation finished.
        viewModelScope.launch {
            // Clearing the old message and error before the call keeps a result from an earlier
            // operation from being shown as this one's.
            _uiState.update {
                it.copy(
                    isImpostorAlertContactsSaving = true,
                    impostorAlertContactsMessage = null,
                    impostorAlertContactsError = null
                )
            }
            try {
                val response = action()
                // A failed mutation skips the list reload, so the contacts shown stay as they were
                // before the call.
                if (!response.isSuccessful) throw Exception(responseErrorMessage(response, fallbackError))
                // The list is reloaded from the server instead of patching the local copy, so
                // server-side rules such as the contact cap are reflected.
                val refreshed = profileRepository.getImpostorAlertContacts()
                // Reaching here means the change already succeeded; a failed reload still reports
                // an error and leaves the old list in place.
                if (!refreshed.isSuccessful) {
                    throw Exception(responseErrorMessage(refreshed, "\u05d4\u05e4\u05e2\u05d5\u05dc\u05d4 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05d0\u05da \u05e8\u05e2\u05e0\u05d5\u05df \u05d4\u05e8\u05e9\u05d9\u05de\u05d4 \u05e0\u05db\u05e9\u05dc"))
                }
                // A successful reload with no body is treated as a failure rather than clearing
                // the list.
                val body = refreshed.body() ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4")
                // On success the contacts, the maximum and the success message are replaced
                // together in one update, so observers never see a new list with a stale maximum.
                _uiState.update {
                    it.copy(
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsMax = body.max_contacts,
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsMessage = successMessage,
                        impostorAlertContactsError = null
                    )
                }
            } catch (error: Exception) {
                // Only the flag and the error change on failure; the list and maximum from the
                // last good load remain.
                _uiState.update {
                    it.copy(
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsError = error.message ?: fallbackError
                    )
                }
            }
        }
    }

    fun deleteImpostorAlertContact(id: String) {
        // Same flow as the shared mutation helper, with its own failure and success texts.
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isImpostorAlertContactsSaving = true,
                    impostorAlertContactsMessage = null,
                    impostorAlertContactsError = null
                )
            }
            try {
                val response = profileRepository.deleteImpostorAlertContact(id)
                if (!response.isSuccessful) {
                    throw Exception(responseErrorMessage(response, "\u05de\u05d7\u05d9\u05e7\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4"))
                }
                val refreshed = profileRepository.getImpostorAlertContacts()
                if (!refreshed.isSuccessful) {
                    throw Exception(responseErrorMessage(refreshed, "\u05d4\u05de\u05d7\u05d9\u05e7\u05d4 \u05d1\u05d5\u05e6\u05e2\u05d4 \u05d0\u05da \u05e8\u05e2\u05e0\u05d5\u05df \u05d4\u05e8\u05e9\u05d9\u05de\u05d4 \u05e0\u05db\u05e9\u05dc"))
                }
                val body = refreshed.body() ?: throw Exception("\u05d4\u05e9\u05e8\u05ea \u05d4\u05d7\u05d6\u05d9\u05e8 \u05ea\u05e9\u05d5\u05d1\u05d4 \u05e8\u05d9\u05e7\u05d4")
                _uiState.update {
                    it.copy(
                        impostorAlertContacts = body.contacts,
                        impostorAlertContactsMax = body.max_contacts,
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsMessage = "\u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05d4\u05d5\u05e1\u05e8 \u05d1\u05d4\u05e6\u05dc\u05d7\u05d4 \u05de\u05e8\u05e9\u05d9\u05de\u05ea \u05d0\u05e0\u05e9\u05d9 \u05d4\u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7.",
                        impostorAlertContactsError = null
                    )
                }
            } catch (error: Exception) {
                _uiState.update {
                    it.copy(
                        isImpostorAlertContactsSaving = false,
                        impostorAlertContactsError = error.message ?: "\u05de\u05d7\u05d9\u05e7\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05e0\u05db\u05e9\u05dc\u05d4"
                    )
                }
            }
        }
    }

    /**
     * Clears both the message and the error, for use once the UI has shown either; the contact
     * list is left untouched.
     */
    fun clearImpostorAlertContactsMessage() {
        _uiState.update { it.copy(impostorAlertContactsMessage = null, impostorAlertContactsError = null) }
    }

}
