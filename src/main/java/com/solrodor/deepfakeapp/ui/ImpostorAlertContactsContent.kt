package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import com.solrodor.deepfakeapp.ui.components.RtlText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ImpostorAlertContactsContent(
    private val contacts: List<ImpostorAlertContactDto>,
    private val maxContacts: Int,
    private val isLoading: Boolean,
    private val hasLoaded: Boolean,
    private val contactsPermissionGranted: MutableState<Boolean>,
    private val availableSearchFocusRequester: FocusRequester,
    private val availableScrollState: ScrollState,
    private val selectedSearchFocusRequester: FocusRequester,
    private val selectedScrollState: ScrollState,
    private val selectedTabIndex: MutableState<Int>,
    private val addMode: MutableState<Int>,
    private val searchText: MutableState<String>,
    private val scope: CoroutineScope,
    private val availableContacts: MutableState<List<SelectableContactResponse>>,
    private val repository: ProfileRepository,
    private val context: Context,
    private val selectedPhones: Set<String>,
    private val isSaving: Boolean,
    private val onClearMessage: () -> Unit,
    private val onCreate: (String, String) -> Unit,
    private val localDialogTitle: MutableState<String>,
    private val localDialogText: MutableState<String>,
    private val localDialogVisible: MutableState<Boolean>,
    private val manualName: MutableState<String>,
    private val manualPhone: MutableState<String>,
    private val selectedSearchText: MutableState<String>,
    private val filteredSelectedContacts: List<ImpostorAlertContactDto>,
    private val contactPendingRemoval: MutableState<ImpostorAlertContactDto?>,
) {
    /**
     * The composable is driven entirely by constructor values: plain values are read once per
     * instance, so a fresh instance must be built on each recomposition for list, loading and
     * saving changes to show, while the MutableState fields are written here and read back by the
     * caller.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
        ) {
            TabRow(selectedTabIndex = selectedTabIndex.value) {
                ImpostorAlertTabs(
                    contacts = contacts,
                    selectedTabIndex = selectedTabIndex,
                )
            }

            Spacer(Modifier.height(12.dp))
            // The counter uses the full contact list, not the filtered one, so a search on the
            // selected tab never changes the shown count; for 3 contacts and a limit of 10 it
            // reads 3/10.
            Text(
                text = "נבחרו ${contacts.size}/$maxContacts",
                modifier = Modifier.fillMaxWidth(),
                color = if (contacts.isNotEmpty()) {
                    AlertSelectedContactsTabGreen
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                fontSize = 13.sp,
                textAlign = TextAlign.Right,
            )
            Spacer(Modifier.height(12.dp))

            // The spinner shows only before the first load completes; later reloads keep the
            // existing list visible instead of flashing an indicator above it.
            if (isLoading && !hasLoaded) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                Spacer(Modifier.height(12.dp))
            }

            // Tab index 0 is the add tab and 1 is the selected tab; any other value renders
            // nothing below the counter, so the index must stay in that range.
            when (selectedTabIndex.value) {
                // Add tab: pick from the device contacts or enter one manually
                0 -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The active mode is drawn as a filled button with a no-op click and the
                        // inactive one as an outlined button, so tapping the current mode does
                        // nothing.
                        if (addMode.value == 0) {
                            Button(
                                onClick = {},
                                modifier = Modifier.weight(1f),
                                enabled = contactsPermissionGranted.value,
                            ) {
                                Text("מאנשי קשר שלך")
                            }
                        } else {
                            // The click is guarded again by the permission check even though the
                            // button is disabled without it, so the mode cannot switch to the
                            // device list while the permission is off.
                            OutlinedButton(
                                onClick = {
                                    if (contactsPermissionGranted.value) {
                                        addMode.value = 0
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = contactsPermissionGranted.value,
                            ) {
                                Text("מאנשי קשר שלך")
                            }
                        }
                        // Manual entry needs no permission, so this button is never disabled.
                        if (addMode.value == 1) {
                            Button(
                                onClick = {},
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("הוסף איש קשר")
                            }
                        } else {
                            OutlinedButton(
                                onClick = { addMode.value = 1 },
                                modifier = Modifier.weight(1f),
                            ) {
                                Text("הוסף איש קשר")
                            }
                        }
                    }
                    Spacer(Modifier.height(16.dp))

                    // Mode 0 lists device contacts and mode 1 shows manual entry; any other value
                    // falls into the manual form because this test only checks for 0.
                    if (addMode.value == 0) {
                        // Without the contacts permission the search field and list are replaced
                        // by a hint, and the manual mode stays reachable through the second
                        // button.
                        if (!contactsPermissionGranted.value) {
                            RtlText(
                                text = "אין הרשאה לקריאת אנשי הקשר. ניתן להוסיף איש קשר באמצעות הזנה ידנית.",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Each keystroke goes through searchFieldChanged, which receives the
                            // scroll state, the permission flag and the list state so it can
                            // update the shown device contacts for the new text.
                            OutlinedTextField(
                                value = searchText.value,
                                onValueChange = { value ->
                                    searchFieldChanged(
                                        scope = scope,
                                        searchText = searchText,
                                        contactsScrollState = availableScrollState,
                                        contactsPermissionGranted = contactsPermissionGranted,
                                        availableContacts = availableContacts,
                                        repository = repository,
                                        context = context,
                                        value = value,
                                    )
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .focusRequester(availableSearchFocusRequester),
                                textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                                placeholder = { Text("שם או מספר לחיפוש...") },
                                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                                singleLine = true,
                            )
                            Spacer(Modifier.height(16.dp))
                            // The weight lets this list take the remaining height of the outer
                            // column so it scrolls on its own instead of pushing the page.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(availableScrollState),
                            ) {
                                // Every phone is normalized before the lookup because
                                // selectedPhones is compared against normalized numbers; a raw
                                // number with different formatting would not match and would show
                                // an add button for a contact already chosen.
                                availableContacts.value.forEach { contact ->
                                    val simplifiedPhone = normalizeAlertPhone(contact.phone_number)
                                    val isAlreadySelected = selectedPhones.contains(simplifiedPhone)
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 8.dp),
                                        verticalAlignment = Alignment.CenterVertically,
                                    ) {
                                        Column(
                                            modifier = Modifier.weight(1f),
                                            horizontalAlignment = Alignment.End,
                                        ) {
                                            Text(
                                                text = contact.contact_name.trim(),
                                                modifier = Modifier.fillMaxWidth(),
                                                textAlign = TextAlign.Right,
                                            )
                                            // The normalized number is shown rather than the raw
                                            // one, so the user sees the same form that is stored
                                            // and compared.
                                            Text(
                                                text = simplifiedPhone,
                                                modifier = Modifier.fillMaxWidth(),
                                                textAlign = TextAlign.Right,
                                            )
                                        }
                                        Spacer(Modifier.width(12.dp))
                                        // An already chosen contact gets a disabled marker instead
                                        // of an add button, which keeps the same phone from being
                                        // added twice from the list.
                                        if (isAlreadySelected) {
                                            OutlinedButton(
                                                onClick = {},
                                                modifier = Modifier.width(100.dp),
                                                enabled = false,
                                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                                            ) {
                                                Text("✓ נבחר", maxLines = 1)
                                            }
                                        } else {
                                            // Adding is disabled while a save runs so repeated
                                            // taps cannot start overlapping creates; the limit
                                            // check against maxContacts and any dialog text are
                                            // left to addContactFromList.
                                            Button(
                                                onClick = {
                                                    addContactFromList(
                                                        contact = contact,
                                                        phone = simplifiedPhone,
                                                        currentContacts = contacts,
                                                        maxContacts = maxContacts,
                                                        onClearMessage = onClearMessage,
                                                        onCreate = onCreate,
                                                        localDialogTitle = localDialogTitle,
                                                        localDialogText = localDialogText,
                                                        localDialogVisible = localDialogVisible,
                                                    )
                                                },
                                                modifier = Modifier.width(100.dp),
                                                enabled = !isSaving,
                                                colors = ButtonDefaults.buttonColors(
                                                    containerColor = AlertAddButtonGreen,
                                                ),
                                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                                            ) {
                                                Text("הוסף", maxLines = 1)
                                            }
                                        }
                                    }
                                    Divider()
                                }
                            }
                        }
                    } else {
                        // This column uses a fresh scroll state remembered here, so its position
                        // is kept only while this branch stays composed and resets after switching
                        // modes or tabs.
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .fillMaxWidth()
                                .verticalScroll(rememberScrollState()),
                        ) {
                            OutlinedTextField(
                                value = manualName.value,
                                onValueChange = { manualName.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                                label = { Text("שם") },
                                singleLine = true,
                            )
                            Spacer(Modifier.height(12.dp))
                            // The phone field is left aligned with content direction, unlike the
                            // right aligned name, so digits read naturally inside the right to
                            // left layout.
                            OutlinedTextField(
                                value = manualPhone.value,
                                onValueChange = { manualPhone.value = it },
                                modifier = Modifier.fillMaxWidth(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Left, textDirection = TextDirection.Content),
                                label = { Text("טלפון") },
                                singleLine = true,
                            )
                            Spacer(Modifier.height(16.dp))
                            // Both raw field values are passed unchanged; trimming, normalizing,
                            // the duplicate check against selectedPhones and the limit check
                            // belong to addManualContact.
                            Button(
                                onClick = {
                                    addManualContact(
                                        nameText = manualName.value,
                                        phoneText = manualPhone.value,
                                        selectedPhones = selectedPhones,
                                        currentContacts = contacts,
                                        maxContacts = maxContacts,
                                        onClearMessage = onClearMessage,
                                        onCreate = onCreate,
                                        localDialogTitle = localDialogTitle,
                                        localDialogText = localDialogText,
                                        localDialogVisible = localDialogVisible,
                                    )
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isSaving,
                            ) {
                                // The label switches to a saving text while the button is
                                // disabled, so the user sees why it does not respond.
                                Text(if (isSaving) "שומר..." else "הוסף איש קשר ידנית")
                            }
                        }
                    }
                }

                // Selected tab: search and remove already chosen contacts
                1 -> {
                    // Every edit scrolls the selected list back to the top so the first match is
                    // visible after the filter shrinks the list.
                    OutlinedTextField(
                        value = selectedSearchText.value,
                        onValueChange = { value ->
                            selectedSearchText.value = value
                            scope.launch { selectedScrollState.scrollTo(0) }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(selectedSearchFocusRequester),
                        textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                        placeholder = { Text("שם או מספר לחיפוש...") },
                        leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                        singleLine = true,
                    )
                    Spacer(Modifier.height(16.dp))
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(selectedScrollState),
                    ) {
                        // The empty message shows whenever the filtered list is empty, including
                        // when contacts exist but none match the search text.
                        if (filteredSelectedContacts.isEmpty()) {
                            Text(
                                text = "לא נבחרו עדיין אנשי קשר לדיווח על שיחות התחזות.",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 18.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center,
                            )
                        }
                        filteredSelectedContacts.forEach { contact ->
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.End,
                                ) {
                                    Text(
                                        text = contact.contact_name.trim(),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right,
                                    )
                                    // The phone is normalized for display so both tabs show
                                    // numbers in the same form.
                                    Text(
                                        text = normalizeAlertPhone(contact.phone_number),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right,
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                // Removal is not done here; the contact is stored as pending so
                                // the caller can ask for confirmation before deleting it.
                                Button(
                                    onClick = { contactPendingRemoval.value = contact },
                                    modifier = Modifier.width(72.dp),
                                    enabled = !isSaving,
                                    colors = ButtonDefaults.buttonColors(
                                        containerColor = AlertRemoveButtonOrange,
                                    ),
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp),
                                ) {
                                    Text("הסר", maxLines = 1)
                                }
                            }
                            Divider()
                        }
                    }
                }

                else -> {}
            }
        }
    }
}
