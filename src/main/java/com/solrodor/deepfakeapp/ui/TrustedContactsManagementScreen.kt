/*
 * A Compose screen that holds the state for managing trusted contacts: tab, reload key, search and
 * role filter, the contact and pending lists, dialog flags, and the add and edit form fields.
 * Everything uses remember, which keeps it only across recomposition; search and filterRole use
 * rememberSaveable, so they also survive configuration changes. loadTrustedContacts fetches
 * contacts on the IO dispatcher, cleans them, stores them in contacts and then sets
 * contactsLoaded. showMessage fills the title and text and raises the message flag in one call.
 */
package com.solrodor.deepfakeapp.ui

import android.util.Log
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun TrustedContactsManagementScreen(
    repository: ProfileRepository,
    fieldShape: RoundedCornerShape,
    initialAddMode: Boolean = false,
    onAddModeConsumed: () -> Unit = {}
) {
    var selectedTab by remember { mutableStateOf(0) }
    var reloadKey by remember { mutableStateOf(0) }

    // These flags tell "not loaded yet" apart from "loaded but empty", because both lists start
    // out empty.
    var contactsLoaded by remember { mutableStateOf(false) }
    var pendingLoaded by remember { mutableStateOf(false) }

    var search by rememberSaveable { mutableStateOf("") }
    // The role filter defaults to "all".
    var filterRole by rememberSaveable { mutableStateOf("all") }

    var pendingContacts by remember { mutableStateOf<List<SelectableContactResponse>>(emptyList()) }
    var contacts by remember { mutableStateOf<List<ProfileTrustedContactDto>>(emptyList()) }
    var editingContact by remember { mutableStateOf<ProfileTrustedContactDto?>(null) }

    var showEditDialog by remember { mutableStateOf(false) }
    var showDeleteDialog by remember { mutableStateOf(false) }

    var showMessage by remember { mutableStateOf(false) }
    var messageTitle by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }

    var editRelation by remember { mutableStateOf("") }
    var showAddSheet by remember { mutableStateOf(false) }
    var addName by remember { mutableStateOf("") }
    var savingContact by remember { mutableStateOf(false) }
    var deletingContact by remember { mutableStateOf(false) }

    var selectedPending by remember { mutableStateOf<SelectableContactResponse?>(null) }
    var editName by remember { mutableStateOf("") }
    var editPhone by remember { mutableStateOf("") }
    var newName by remember { mutableStateOf("") }
    var newPhone by remember { mutableStateOf("") }

    // Callers pass the title and text together, so the flag is never raised without its text being
    // set.
    fun showMessage(title: String, text: String) {
        messageTitle = title
        messageText = text
        showMessage = true
    }

    suspend fun loadTrustedContacts() {
        try {
            // Only the repository call runs on Dispatchers.IO; the state writes that follow run
            // back on the caller's context.
            val response = withContext(Dispatchers.IO) {
                repository.getTrustedContacts()
            }

            contacts = if (response.isSuccessful) {
                // Names are trimmed and phones normalized, entries missing either one are dropped,
                // and distinctBy keeps the first entry for each normalized phone, so two entries
                // with the same phone leave only the first.
                response.body().orEmpty().map { item ->
                    item.copy(
                        contact_name = item.contact_name.orEmpty().trim(),
                        phone_number = normalizePhone(item.phone_number)
                    )
                }.filter { item ->
                    item.contact_name.orEmpty().isNotBlank() && item.phone_number.isNotBlank()
                }.distinctBy { item ->
                    normalizePhone(item.phone_number)
                }
            } else {
                // A non-success response clears the list instead of keeping the earlier entries.
                emptyList()
            }
        } catch (error: CancellationException) {
            // Cancellation is rethrown so that it still stops the coroutine instead of being
            // logged as a failure.
            throw error
        } catch (error: Exception) {
            Log.e("TRUSTED_CONTACTS_DEBUG", "Failed to load trusted contacts: ${error.message}", error)

            // After any other error the list is emptied, so a failed load looks the same as an
            // empty result.
            contacts = emptyList()
        } finally {
            // Marked as loaded whether the request succeeded or not
            contactsLoaded = true
        }
    }

}
