/*
 * Renders the personal profile screen from a ProfileUiState and reports user actions through
 * callbacks, without reaching the network or view model itself. ProfileScreen asks for a profile
 * load whenever the state has none. It then shows a spinner, an error line or a scrolling list of
 * header, add button and trusted contacts. Two dialogs, logout confirmation and add-contact, are
 * driven by local remembered flags. The add-contact form keeps its own field state and closes
 * itself by watching isSaving go from true to false with no error.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.profile.ProfileUiState

/**
 * Stateless toward data: every change goes out through the three callbacks, and the caller must
 * feed back an updated uiState for the screen to move on (spinner, list refresh, dialog closing).
 */
@Composable
fun ProfileScreen(
    uiState: ProfileUiState,
    onLoadProfile: () -> Unit,
    onAddTrustedContact: (String, String, Boolean) -> Unit,
    onLogoutClick: () -> Unit
) {
    var showLogoutDialog by remember { mutableStateOf(false) }
    var showAddContactDialog by remember { mutableStateOf(false) }
    // Holds the isSaving value seen on the previous run of the save effect, so a finished save can
    // be told apart from a state that was simply never saving.
    var wasSaving by remember { mutableStateOf(false) }

    // Form fields live here rather than inside the dialog, so they survive recomposition while the
    // dialog is open; the add button clears them before each opening.
    var contactName by remember { mutableStateOf("") }
    var phoneNumber by remember { mutableStateOf("") }
    var verificationRequired by remember { mutableStateOf(false) }

    // Keyed on the boolean, not the profile, so the load runs once on entry with no profile and
    // again only if the profile later turns back to null, not on every profile change.
    LaunchedEffect(uiState.profile == null) {
        if (uiState.profile == null) {
            onLoadProfile()
        }
    }

    // Close the add-contact dialog once a save finishes without an error
    LaunchedEffect(uiState.isSaving) {
        // Trace: isSaving false→true leaves the dialog open and sets wasSaving true. true→false
        // with errorMessage null closes it. true→false with an error keeps it open so the user can
        // retry. errorMessage is read only when isSaving changes, because it is not a key.
        if (wasSaving && !uiState.isSaving && uiState.errorMessage == null) {
            showAddContactDialog = false
        }
        // Must run after the check above; updating it first would make the true→false transition
        // look like false→false and the dialog would never close.
        wasSaving = uiState.isSaving
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        Text(text = "אזור אישי", fontSize = 26.sp)

        Spacer(modifier = Modifier.height(16.dp))

        // Order matters: loading wins over an error, and an error hides the whole list, including
        // the add button, until the state clears it.
        when {
            uiState.isLoading -> {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    CircularProgressIndicator()
                    Spacer(modifier = Modifier.height(12.dp))
                    Text(text = "טוען נתונים...")
                }
            }

            uiState.errorMessage != null -> {
                Text(text = "שגיאה: ${uiState.errorMessage}")
            }

            else -> {
                // weight(1f) lets the list take the leftover height of the outer Column, so the
                // logout button below stays pinned at the bottom however many contacts there are.
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item {
                        ProfileHeader(
                            uiState = uiState
                        )
                    }

                    // Resetting the fields and the checkbox here means each opening starts blank,
                    // even after a cancelled or failed attempt.
                    item {
                        AddContactButton(
                            onClick = {
                                contactName = ""
                                phoneNumber = ""
                                verificationRequired = false
                                showAddContactDialog = true
                            }
                        )
                    }

                    // An empty list gets one placeholder item, so the user sees a message instead
                    // of blank space under the header.
                    if (uiState.trustedContacts.isEmpty()) {
                        item {
                            NoTrustedContactsText()
                        }
                    } else {
                        items(uiState.trustedContacts) { contact ->
                            TrustedContactItem(contact = contact)
                        }
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Only opens the confirmation dialog; logging out happens solely through its confirm
        // button.
        Button(
            onClick = { showLogoutDialog = true },
            modifier = Modifier.fillMaxWidth()
        ) {
            LogoutButtonLabel()
        }
    }

    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = {
                            showLogoutDialog = false
                        }
                    ) {
                        LogoutCancelLabel()
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    // The dialog flag is cleared before onLogoutClick, so the dialog is gone even
                    // if the caller navigates away in the same frame.
                    OutlinedButton(
                        onClick = {
                            showLogoutDialog = false
                            onLogoutClick()
                        }
                    ) {
                        LogoutConfirmLabel()
                    }
                }
            },
            dismissButton = {},
            title = {
                LogoutDialogTitle()
            },
            text = {
                LogoutDialogText()
            }
        )
    }

    // Dismissing by tapping outside or by cancel only hides the dialog; typed values stay until
    // the add button resets them.
    if (showAddContactDialog) {
        AlertDialog(
            onDismissRequest = {
                showAddContactDialog = false
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Cancel is disabled while saving, so the dialog cannot be closed mid-request
                    // by this button, though onDismissRequest can still close it.
                    OutlinedButton(
                        enabled = !uiState.isSaving,
                        onClick = {
                            showAddContactDialog = false
                        }
                    ) {
                        AddContactCancelLabel()
                    }

                    Spacer(modifier = Modifier.width(12.dp))

                    // Enabled only when both name and phone have non-blank text after trimming,
                    // but the untrimmed values are what get passed to onAddTrustedContact. The
                    // dialog is not closed here; the save effect above closes it once the save
                    // succeeds.
                    OutlinedButton(
                        enabled = !uiState.isSaving &&
                                contactName.trim().isNotEmpty() &&
                                phoneNumber.trim().isNotEmpty(),
                        onClick = {
                            onAddTrustedContact(
                                contactName,
                                phoneNumber,
                                verificationRequired
                            )
                        }
                    ) {
                        AddContactConfirmLabel()
                    }
                }
            },
            dismissButton = {},
            title = {
                AddContactDialogTitle()
            },
            text = {
                Column {
                    OutlinedTextField(
                        value = contactName,
                        onValueChange = { contactName = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            ContactNameLabel()
                        }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    OutlinedTextField(
                        value = phoneNumber,
                        onValueChange = { phoneNumber = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = {
                            PhoneNumberLabel()
                        }
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    Row(
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Checkbox(
                            checked = verificationRequired,
                            onCheckedChange = { checked ->
                                verificationRequired = checked
                            }
                        )

                        Spacer(modifier = Modifier.width(8.dp))

                        Text(text = "נדרש אימות")
                    }

                    // The spinner appears under the checkbox only while isSaving is true,
                    // alongside the disabled buttons.
                    if (uiState.isSaving) {
                        Spacer(modifier = Modifier.height(12.dp))
                        CircularProgressIndicator()
                    }
                }
            }
        )
    }
}

/**
 * Shows the profile fields as empty text when the profile or a field is null, then the title of
 * the trusted-contacts section that follows in the list.
 */
@Composable
private fun ProfileHeader(uiState: ProfileUiState) {
    val profile = uiState.profile
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = profile?.full_name.orEmpty(), fontSize = 20.sp)
        Text(text = profile?.email.orEmpty())
        Text(text = profile?.phone_number.orEmpty())
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = "אנשי קשר לאימות", fontSize = 18.sp)
    }
}

@Composable
private fun AddContactButton(onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) {
        Text(text = "הוספת איש קשר")
    }
}

@Composable
private fun NoTrustedContactsText() {
    Text(text = "עדיין לא נוספו אנשי קשר לאימות.")
}

/**
 * Renders one contact: a missing contact_name becomes an empty line, phone_number is shown as is,
 * and an extra line appears only when verifies_me is true.
 */
@Composable
private fun TrustedContactItem(contact: ProfileTrustedContactDto) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(text = contact.contact_name.orEmpty(), fontSize = 16.sp)
        Text(text = contact.phone_number)
        if (contact.verifies_me) {
            Text(text = "מאמת אותי")
        }
    }
}

/**
 * The logout labels are internal, so other code in the module can reuse them; the add-contact
 * labels below are private to this file.
 */
@Composable
internal fun LogoutButtonLabel() {
    Text(text = "התנתקות")
}

@Composable
internal fun LogoutCancelLabel() {
    Text(text = "ביטול")
}

@Composable
internal fun LogoutConfirmLabel() {
    Text(text = "התנתק")
}

@Composable
internal fun LogoutDialogTitle() {
    Text(text = "התנתקות")
}

@Composable
internal fun LogoutDialogText() {
    Text(text = "האם להתנתק מהחשבון?")
}

@Composable
private fun AddContactCancelLabel() {
    Text(text = "ביטול")
}

@Composable
private fun AddContactConfirmLabel() {
    Text(text = "הוספה")
}

@Composable
private fun AddContactDialogTitle() {
    Text(text = "הוספת איש קשר לאימות")
}

@Composable
private fun ContactNameLabel() {
    Text(text = "שם איש הקשר")
}

@Composable
private fun PhoneNumberLabel() {
    Text(text = "מספר טלפון")
}
