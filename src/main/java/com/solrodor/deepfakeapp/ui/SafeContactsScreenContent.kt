/*
 * Renders the body of a safe-contacts picker in which the user builds a list of trusted contacts,
 * either from the device contact book (mode 0, tab 0) or by typing a name and phone (mode 1, tab
 * 1), and then reviews that list with per-contact status marks (tab 2). All state lives in
 * MutableState holders owned by the caller, so every button here works by writing those holders
 * and letting recomposition redraw the tree. The shared flags isSaving and savingPhone make
 * additions and saves run one at a time, and contactsSavedToServer locks editing once the final
 * list is stored. Phones are compared only after normalizePhone, so the same number in different
 * formats counts as one contact. The bottom button first deduplicates and saves the list, and a
 * second press then calls onSuccess.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Stateless composable: it owns no state of its own and reads and writes only the holders passed
 * in. selectedTabIndex uses 0 for device contacts, 1 for manual entry and 2 for the selected list,
 * and addMode uses 0 for the contact book and 1 for manual entry. hasSelectedContacts and the two
 * filtered lists are computed by the caller, which also supplies the dialogs that contactToFix,
 * showLandlineInfoDialog and showEmptySaveDialog trigger.
 */
@Composable
private fun SafeContactsScreenContent(
    hasSelectedContacts: Boolean,
    availableSearchFocusRequester: FocusRequester,
    availableScrollState: ScrollState,
    selectedSearchFocusRequester: FocusRequester,
    selectedScrollState: ScrollState,
    selectedTabIndex: MutableState<Int>,
    contactsSavedToServer: MutableState<Boolean>,
    addMode: MutableState<Int>,
    safeContacts: MutableState<List<SelectableContactResponse>>,
    contactsPermissionGranted: MutableState<Boolean>,
    searchText: MutableState<String>,
    scope: CoroutineScope,
    results: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context,
    availableContacts: List<SelectableContactResponse>,
    alreadySavedPhones: MutableState<Set<String>>,
    savingPhone: MutableState<String?>,
    isSaving: MutableState<Boolean>,
    messageTitle: MutableState<String>,
    messageText: MutableState<String>,
    showMessageDialog: MutableState<Boolean>,
    lastAddedContactMessage: MutableState<String?>,
    contactToFix: MutableState<SelectableContactResponse?>,
    fixedName: MutableState<String>,
    fixedPhone: MutableState<String>,
    showLandlineInfoDialog: MutableState<Boolean>,
    selectedSearchText: MutableState<String>,
    filteredSelectedContacts: List<SelectableContactResponse>,
    savedContactStatuses: MutableState<Map<String, ProfileTrustedContactDto>>,
    manualName: MutableState<String>,
    manualPhone: MutableState<String>,
    onSuccess: () -> Unit,
    showEmptySaveDialog: MutableState<Boolean>
) {
    // The layout is one column: tab row, selection count, mode buttons, the body for the current
    // tab, and the save button pinned at the bottom because the tab bodies take the leftover
    // height through weight(1f).
    Column(modifier = Modifier.fillMaxSize().padding(24.dp), horizontalAlignment = Alignment.Start) {
        // The TabRow shows only two tab positions, so both tab 0 and tab 1 highlight position 0
        // and tab 2 highlights position 1; for example, selectedTabIndex 1 is drawn as the first
        // tab.
        TabRow(selectedTabIndex = if (selectedTabIndex.value == 2) 1 else 0) {
            SafeContactsTabs(
                hasSelectedContacts = hasSelectedContacts,
                selectedTabIndex = selectedTabIndex,
                contactsSavedToServer = contactsSavedToServer,
                addMode = addMode
            )
        }

        Spacer(modifier = Modifier.height(12.dp))
        // The count is the raw size of safeContacts, so before the final deduplication a number
        // entered twice is counted twice.
        Text(
            text = "נבחרו ${safeContacts.value.size}",
            color = if (hasSelectedContacts) SelectedContactsTabGreen else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(modifier = Modifier.height(12.dp))

        // The mode switch appears only on the two adding tabs; the review tab (2) hides it.
        if (selectedTabIndex.value != 2) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The active mode is drawn as a filled Button whose click does nothing, and the
                // inactive mode as an OutlinedButton that switches to it. Pressing a selected mode
                // therefore has no effect.
                if (addMode.value == 0) {
                    Button(
                        onClick = {},
                        enabled = contactsPermissionGranted.value && !contactsSavedToServer.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("נייד")
                    }
                } else {
                    // The click handler repeats the enabled condition, so a stale click cannot
                    // switch modes after saving or without contacts permission. addMode and
                    // selectedTabIndex are set together so the mode and the visible body stay in
                    // step.
                    OutlinedButton(
                        onClick = {
                            if (contactsPermissionGranted.value && !contactsSavedToServer.value) {
                                addMode.value = 0
                                selectedTabIndex.value = 0
                            }
                        },
                        enabled = contactsPermissionGranted.value && !contactsSavedToServer.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("נייד")
                    }
                }

                // Manual mode does not need the contacts permission, so only the saved-to-server
                // lock disables it.
                if (addMode.value == 1) {
                    Button(
                        onClick = {},
                        enabled = !contactsSavedToServer.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("ידני")
                    }
                } else {
                    // Switching to manual mode sets tab 1, which shares position 0 in the TabRow
                    // with tab 0.
                    OutlinedButton(
                        onClick = {
                            if (!contactsSavedToServer.value) {
                                addMode.value = 1
                                selectedTabIndex.value = 1
                            }
                        },
                        enabled = !contactsSavedToServer.value,
                        modifier = Modifier.weight(1f)
                    ) {
                        Text("ידני")
                    }
                }
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Only one branch is composed at a time, so remember calls inside a branch are discarded
        // when the user leaves that tab.
        when (selectedTabIndex.value) {
            0 -> {
                // Each keystroke resets the list to its top, so new matches are not hidden below
                // an old scroll offset. A blank query clears results instead of calling the
                // repository. The rows below are drawn from availableContacts, which the caller
                // provides.
                OutlinedTextField(
                    value = searchText.value,
                    onValueChange = {
                        searchText.value = it
                        scope.launch {
                            availableScrollState.scrollTo(0)
                        }
                        results.value = if (it.isBlank()) {
                            emptyList()
                        } else {
                            repository.filterContacts(context, it)
                        }
                    },
                    placeholder = { Text("חיפוש (שם/טלפון)") },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                    modifier = Modifier.fillMaxWidth().focusRequester(availableSearchFocusRequester)
                )

                Spacer(modifier = Modifier.height(16.dp))
                // The list is a scrolling Column and not a lazy list, so every available contact
                // is composed on each recomposition.
                Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(availableScrollState)) {
                    // Each row's phone is normalized once and reused for display, the saved check,
                    // the spinner match and the save key.
                    availableContacts.forEach { contact ->
                        val normalizedPhone = normalizePhone(contact.phone_number)
                        val mobile = isMobilePhone(normalizedPhone)

                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text(
                                    text = contact.contact_name.trim(),
                                    textAlign = TextAlign.Right,
                                    modifier = Modifier.fillMaxWidth()
                                )
                                Text(
                                    text = normalizedPhone,
                                    textAlign = TextAlign.Right,
                                    modifier = Modifier.fillMaxWidth()
                                )
                            }
                            Spacer(modifier = Modifier.width(12.dp))

                            // A contact counts as saved if its normalized phone is in
                            // alreadySavedPhones or matches any entry in safeContacts. Checking
                            // both keeps the row marked even when only one of the two collections
                            // holds the number. For example, a contact stored as "050-1234567"
                            // matches a manual entry whose normalized phone is the same.
                            val alreadySaved = alreadySavedPhones.value.contains(normalizedPhone) || 
                                               safeContacts.value.any { normalizePhone(it.phone_number) == normalizedPhone }
                            if (alreadySaved) {
                                OutlinedButton(
                                    onClick = {},
                                    modifier = Modifier.width(100.dp),
                                    enabled = false,
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                ) {
                                    Text("נשמר", style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                                }
                            } else {
                                // Only the row whose phone equals savingPhone shows the spinner.
                                // All other add buttons are disabled while savingPhone is
                                // non-null, so only one contact-book addition runs at a time.
                                val isThisSaving = savingPhone.value == normalizedPhone
                                // A number that isMobilePhone rejects is not added. Instead the
                                // raw name and phone are copied into contactToFix, fixedName and
                                // fixedPhone, and the landline dialog is opened so the caller can
                                // handle a corrected number.
                                Button(
                                    onClick = {
                                        if (!mobile) {
                                            contactToFix.value = contact
                                            fixedName.value = contact.contact_name
                                            fixedPhone.value = contact.phone_number
                                            showLandlineInfoDialog.value = true
                                        } else {
                                            // savingPhone and isSaving are set before the
                                            // coroutine starts, so the row spinner shows and the
                                            // other add buttons, the manual add button and the
                                            // bottom save button are disabled from the next frame.
                                            // Both are cleared only after saveSafeContacts
                                            // returns.
                                            savingPhone.value = normalizedPhone
                                            isSaving.value = true
                                            scope.launch {
                                                // The message is the trimmed name, a space, then a
                                                // status word. If the trimmed name ends with the
                                                // two-character suffix tested here, the word is left
                                                // out and the text ends in a trailing space.
                                                lastAddedContactMessage.value = "${contact.contact_name.trim()} ${if (contact.contact_name.trim().endsWith(" ו")) "" else "נשמר"}"
                                                alreadySavedPhones.value = alreadySavedPhones.value + normalizedPhone
                                                safeContacts.value = safeContacts.value + contact
                                                repository.saveSafeContacts(context, safeContacts.value)
                                                savingPhone.value = null
                                                isSaving.value = false
                                            }
                                        }
                                    },
                                    enabled = savingPhone.value == null,
                                    modifier = Modifier.width(100.dp),
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                ) {
                                    // The spinner replaces the label only in this row's button.
                                    // The button itself stays disabled through the enabled check
                                    // on savingPhone.
                                    if (isThisSaving) {
                                        CircularProgressIndicator(
                                            modifier = Modifier.size(16.dp),
                                            color = MaterialTheme.colorScheme.onPrimary,
                                            strokeWidth = 2.dp
                                        )
                                    } else {
                                        Text("הוסף", style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                                    }
                                }
                            }
                        }
                    }
                }
            }
            1 -> {
                // This body has its own scroll state, which resets each time the manual tab is
                // re-entered, so its scroll position is not shared with the other tabs.
                Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) {
                    OutlinedTextField(
                        value = manualName.value,
                        onValueChange = { manualName.value = it },
                        label = { Text("שם") },
                        singleLine = true,
                        textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = manualPhone.value,
                        onValueChange = { manualPhone.value = it },
                        label = { Text("טלפון") },
                        singleLine = true,
                        textStyle = TextStyle(textAlign = TextAlign.Left, textDirection = TextDirection.Content),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    // The phone is normalized before the blank check, so input that normalizes to
                    // an empty string is refused even if the field had characters. Unlike
                    // contact-book rows, there is no mobile check and no duplicate check here;
                    // repeats are removed only at the final save.
                    Button(
                        onClick = {
                            val cleanManualPhone = normalizePhone(manualPhone.value)
                            if (manualName.value.isNotBlank() && cleanManualPhone.isNotBlank()) {
                                // Manual contacts are marked with source "manual" and store the
                                // normalized phone, so later lookups by normalizePhone match them
                                // directly.
                                val newContact = SelectableContactResponse(
                                    contact_name = manualName.value.trim(),
                                    phone_number = cleanManualPhone,
                                    source = "manual"
                                )
                                safeContacts.value = safeContacts.value + newContact
                                alreadySavedPhones.value = alreadySavedPhones.value + cleanManualPhone
                                manualName.value = ""
                                manualPhone.value = ""
                                // The in-memory list and the field reset happen at once, before
                                // the repository call. The fields are already empty while the save
                                // runs, and isSaving is not set for this save.
                                scope.launch {
                                    repository.saveSafeContacts(context, safeContacts.value)
                                }
                            }
                        },
                        enabled = !isSaving.value,
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Text("הוסף ושמור")
                    }
                }
            }
            2 -> {
                // Only the query holder is updated here. The caller filters the list into
                // filteredSelectedContacts, and each change scrolls back to the top.
                OutlinedTextField(
                    value = selectedSearchText.value,
                    onValueChange = {
                        selectedSearchText.value = it
                        scope.launch {
                            selectedScrollState.scrollTo(0)
                        }
                    },
                    placeholder = {
                        Text("חיפוש בטאב השני")
                    },
                    leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                    singleLine = true,
                    textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                    modifier = Modifier.fillMaxWidth().focusRequester(selectedSearchFocusRequester)
                )

                Spacer(modifier = Modifier.height(16.dp))
                Column(modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(selectedScrollState)) {
                    // This hint stays visible until the final save, because the status marks below
                    // depend on savedContactStatuses, which is looked up by saved phones.
                    if (!contactsSavedToServer.value) {
                        Text(
                            "הסטטוסים יוצגו לאחר שמירת אנשי הקשר.",
                            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                            textAlign = TextAlign.Right
                        )
                    }
                    // The header widths match each row below: a weighted name column, two 64dp
                    // status columns and an 8dp spacer, then a 72dp spacer as wide as the remove
                    // button, so the titles sit over their columns.
                    Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                        Text("איש קשר", modifier = Modifier.weight(1f), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Right)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("מאמת\nאותי", modifier = Modifier.width(64.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text("רשום\nבווריפרו", modifier = Modifier.width(64.dp), style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                        Spacer(modifier = Modifier.width(8.dp))
                        Spacer(modifier = Modifier.width(72.dp))
                    }
                    Divider()
                    // The empty message follows the filtered list, so it also shows when a search
                    // matches nothing even though contacts are selected.
                    if (filteredSelectedContacts.isEmpty()) {
                        Text("לא נבחרו אנשי קשר לאימות.", textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp))
                    }
                    filteredSelectedContacts.forEach { contact ->
                        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                                Text(contact.contact_name.trim(), textAlign = TextAlign.Right, modifier = Modifier.fillMaxWidth())
                                Text(normalizePhone(contact.phone_number), textAlign = TextAlign.Right, modifier = Modifier.fillMaxWidth())
                            }
                            Spacer(modifier = Modifier.width(8.dp))
                            // Statuses are keyed by normalized phone, so a contact with no entry
                            // yields a null status and both columns show a dash in the default
                            // color.
                            val status = savedContactStatuses.value[normalizePhone(contact.phone_number)]
                            // A contact is shown as registered if either registration flag is
                            // true. The result is null only when there is no status entry. For
                            // example, flags false and true give true (a green check), and false
                            // and false give false (a red cross).
                            val isRegistered = status?.let { it.is_registered_verifro || it.is_registered_user }
                            val verifiesMe = status?.verifies_me
                            // verifies_me maps to three marks: true is a green check, false is a
                            // red cross, and null is an uncolored dash.
                            Text(
                                text = when (verifiesMe) {
                                    true -> "✓"
                                    false -> "✗"
                                    null -> "—"
                                },
                                color = when (verifiesMe) {
                                    true -> Color(0xFF2E7D32)
                                    false -> Color(0xFFD32F2F)
                                    null -> Color.Unspecified
                                },
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.width(64.dp),
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = when (isRegistered) {
                                    true -> "✓"
                                    false -> "✗"
                                    null -> "—"
                                },
                                color = when (isRegistered) {
                                    true -> Color(0xFF2E7D32)
                                    false -> Color(0xFFD32F2F)
                                    null -> Color.Unspecified
                                },
                                style = MaterialTheme.typography.titleMedium,
                                modifier = Modifier.width(64.dp),
                                textAlign = TextAlign.Center
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            // Removal is allowed only before the final save and while no save is
                            // running.
                            Button(
                                onClick = {
                                    val removePhone = normalizePhone(contact.phone_number)
                                    scope.launch {
                                        // Removal matches by normalized phone, so every entry with
                                        // that number is removed, including duplicates. The
                                        // repository is not called here; the change reaches it on
                                        // the next add or at the final save.
                                        safeContacts.value = safeContacts.value.filterNot {
                                            normalizePhone(it.phone_number) == removePhone
                                        }
                                        // Removing the phone from alreadySavedPhones lets the same
                                        // contact show an add button again in tab 0.
                                        alreadySavedPhones.value = alreadySavedPhones.value - removePhone
                                    }
                                },
                                enabled = !isSaving.value && !contactsSavedToServer.value,
                                modifier = Modifier.width(72.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800)),
                                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                            ) {
                                Text("הסר", style = MaterialTheme.typography.labelSmall, textAlign = TextAlign.Center)
                            }
                        }
                        Divider()
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(16.dp))
        // The same button does two jobs. Before saving it deduplicates and stores the list; after
        // contactsSavedToServer is true it only calls onSuccess, so moving on takes a second
        // press.
        Button(
            onClick = {
                if (contactsSavedToServer.value) {
                    onSuccess()
                } else {
                    // An empty selection is never sent to the repository. The caller's empty-save
                    // dialog is shown instead.
                    if (safeContacts.value.isEmpty()) {
                        showEmptySaveDialog.value = true
                    } else {
                        // isSaving is raised before launching, which disables this button and the
                        // manual add and remove buttons until the save finishes, so the list
                        // cannot change while it is being stored.
                        isSaving.value = true
                        scope.launch {
                            // The selection is deduplicated and written back before the saved flag
                            // is set, so the status tab and the count show the final list. The
                            // final list is sent to the repository before the flag marks it as
                            // saved.
                            val finalSelected = deduplicateSelectableContacts(safeContacts.value)
                            safeContacts.value = finalSelected
                            repository.saveSafeContacts(context, finalSelected)
                            contactsSavedToServer.value = true
                            isSaving.value = false
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isSaving.value
        ) {
            // The spinner shows while any save is running, including a single contact-book
            // addition, because all of them share isSaving.
            if (isSaving.value) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    strokeWidth = 2.dp
                )
            } else {
                Text("שמור ועבור לבחירת אנשי קשר מאומתים")
            }
        }
    }

}
