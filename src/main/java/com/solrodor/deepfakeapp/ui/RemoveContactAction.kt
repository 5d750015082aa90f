/*
 * Deletes one trusted contact through the repository on the IO dispatcher, then either refreshes
 * the contact lists or reports the failure through shared Compose state. isSaving is raised before
 * the request and lowered in finally, so it is reset on success, on an unsuccessful response and
 * on an exception alike. A successful response reloads the available contacts using the current
 * search text, and only then shows the removal success dialog. An unsuccessful response shows an
 * error dialog instead.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private class RemoveContactAction(
    private val isSaving: MutableState<Boolean>,
    private val repository: ProfileRepository,
    private val contactToRemove: ProfileTrustedContactDto,
    private val searchText: MutableState<String>,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val trustedContacts: MutableState<List<ProfileTrustedContactDto>>,
    private val hasLoadedTrustedContacts: MutableState<Boolean>,
    private val results: MutableState<List<SelectableContactResponse>>,
    private val context: Context,
    private val showRemoveSuccessDialog: MutableState<Boolean>,
    private val messageTitle: MutableState<String>,
    private val messageText: MutableState<String>,
    private val showMessageDialog: MutableState<Boolean>
) {
    /**
     * This is a suspend function, so it must be called from a coroutine; only the repository call
     * is moved to Dispatchers.IO.
     */
    suspend operator fun invoke() {
        isSaving.value = true

        try {
            val response = withContext(Dispatchers.IO) {
                repository.deleteTrustedContact(contactToRemove.id)
            }

            if (response.isSuccessful) {
                loadAvailableContacts(
                    query = searchText.value,
                    contactsPermissionGranted = contactsPermissionGranted,
                    repository = repository,
                    trustedContacts = trustedContacts,
                    hasLoadedTrustedContacts = hasLoadedTrustedContacts,
                    results = results,
                    context = context
                )

                showRemoveSuccessDialog.value = true
            } else {
                messageTitle.value = "שגיאה"
                messageText.value = "הסרת איש הקשר נכשלה"
                showMessageDialog.value = true
            }

        } catch (exception: CancellationException) {
            // Cancellation is rethrown so that the generic handler below does not report a
            // cancelled coroutine as a server error; finally still resets isSaving.
            throw exception
        } catch (exception: Exception) {
            Log.e("TRUSTED_CONTACTS_DEBUG", "Remove trusted contact failed: ${exception.message}", exception)

            messageTitle.value = "שגיאה"
            messageText.value = "שגיאת תקשורת עם השרת"
            showMessageDialog.value = true
        } finally {
            isSaving.value = false
        }
    }
}
