/*
 * Renders a right-to-left Compose screen where the user keeps a capped list of alert contacts,
 * with one tab for adding people and one for reviewing and removing them. The top-level composable
 * owns the UI state as MutableState holders and runs effects that pick the starting tab, track the
 * contacts permission across resumes and reload the pickable list. It then hands those same
 * holders to ImpostorAlertContactsContent, which draws the tabs and writes back into them. Saving
 * stays with the caller: additions go out through onCreate, removals through onDelete after a
 * confirmation dialog, and the caller's message and errorMessage appear as blocking dialogs.
 * Pickable contacts come from loadAvailableContacts, which reads the device address book or, on an
 * emulator, the repository. Every list, match and duplicate check compares phones only after
 * normalizeAlertPhone has put them in one 0-prefixed digit form.
 */
package com.solrodor.deepfakeapp.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solrodor.deepfakeapp.network.ImpostorAlertContactDto
import com.solrodor.deepfakeapp.network.ProfileResponse
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import com.solrodor.deepfakeapp.ui.components.RtlText
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TabRow
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.sp

/**
 * The saved contacts, the loading and saving flags and both message strings belong to the caller
 * and are read-only here. The screen owns only UI state, such as the current tab, the add mode,
 * the search queries, the pickable list and the local validation dialog. isSaving disables every
 * add and remove button and blocks dismissing the removal dialog, so a second request cannot start
 * while one is running.
 */
@Composable
fun ImpostorAlertContactsScreen(
    profile: ProfileResponse?,
    contacts: List<ImpostorAlertContactDto>,
    maxContacts: Int,
    hasLoaded: Boolean,
    isLoading: Boolean,
    isSaving: Boolean,
    errorMessage: String?,
    message: String?,
    onBack: () -> Unit,
    onMenuClick: () -> Unit,
    onRefresh: () -> Unit,
    onCreate: (String, String) -> Unit,
    onDelete: (String) -> Unit,
    onClearMessage: () -> Unit
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Keyed on context, so a new ProfileRepository is built only when the context changes, not on
    // every recomposition.
    val repository = remember(context) { ProfileRepository(context) }

    // Read once, when the screen first enters composition. Later changes made in system settings
    // are picked up by the ON_RESUME observer below, which overwrites this same holder.
    val contactsPermissionGrantedState = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    var contactsPermissionGranted by contactsPermissionGrantedState

    // Each holder is kept apart from its delegated var so that the same MutableState object can be
    // passed to ImpostorAlertContactsContent and loadAvailableContacts. A write made there then
    // recomposes this screen.
    val selectedTabIndexState = remember { mutableStateOf(0) }
    var selectedTabIndex by selectedTabIndexState
    // Starts in device-contacts mode only when the permission is already granted. Otherwise it
    // starts in manual entry, because the contacts mode cannot work without it.
    val addModeState = remember { mutableStateOf(if (contactsPermissionGranted) ALERT_ADD_FROM_CONTACTS else ALERT_ADD_MANUAL) }
    var addMode by addModeState
    // Makes the automatic tab choice run once per composition, after the first completed load.
    // Later list changes then do not pull the user off the tab they picked, except for the
    // empty-list case handled in the effect below.
    var initialTabResolved by remember { mutableStateOf(false) }

    // The two queries are kept apart: searchText filters the pickable device list on the add tab,
    // and selectedSearchText filters the saved list on the selected tab. Switching tabs therefore
    // keeps each query as it was typed.
    val searchTextState = remember { mutableStateOf("") }
    var searchText by searchTextState
    val selectedSearchTextState = remember { mutableStateOf("") }
    var selectedSearchText by selectedSearchTextState

    val availableContactsState = remember { mutableStateOf<List<SelectableContactResponse>>(emptyList()) }
    var availableContacts by availableContactsState
    val manualNameState = remember { mutableStateOf("") }
    var manualName by manualNameState
    val manualPhoneState = remember { mutableStateOf("") }
    var manualPhone by manualPhoneState
    // A non-null value opens the removal confirmation dialog for that contact. Clearing it back to
    // null closes the dialog.
    val contactPendingDeleteState = remember { mutableStateOf<ImpostorAlertContactDto?>(null) }
    var contactPendingDelete by contactPendingDeleteState

    // These three holders drive a dialog for checks done on the device, before anything is sent to
    // the caller. They are kept separate from the caller's message and errorMessage, so a
    // validation notice never overwrites a server response.
    val localDialogVisibleState = remember { mutableStateOf(false) }
    var localDialogVisible by localDialogVisibleState
    val localDialogTitleState = remember { mutableStateOf("") }
    var localDialogTitle by localDialogTitleState
    val localDialogTextState = remember { mutableStateOf("") }
    var localDialogText by localDialogTextState

    // Remembered here rather than inside the content class. The content class is rebuilt on every
    // recomposition, and these objects must stay the same so that scroll position and focus
    // survive, and so the message dialog can reset them.
    val availableSearchFocusRequester = remember { FocusRequester() }
    val selectedSearchFocusRequester = remember { FocusRequester() }
    val availableListScrollState = rememberScrollState()
    val selectedListScrollState = rememberScrollState()

    // Binds the screen's own holders, repository and context, so the effects below only have to
    // pass the query.
    suspend fun loadAvailableContacts(searchQuery: String) {
        loadAvailableContacts(contactsPermissionGrantedState, availableContactsState, repository, context, searchQuery)
    }

    // Keyed on Unit, so it runs once each time the screen enters composition. It clears any
    // message left from an earlier visit and asks the caller to reload the saved list. When the
    // permission is already granted, it also fills the pickable list with an unfiltered query.
    LaunchedEffect(Unit) {
        onClearMessage()
        onRefresh()
        if (contactsPermissionGranted) {
            loadAvailableContacts("")
        }
    }

    // Reruns whenever loading finishes or the number of saved contacts changes. On the first
    // finished load it opens the selected tab if there are contacts and the add tab if there are
    // none. For example, 2 saved contacts open the selected tab and 0 open the add tab. The second
    // check handles removing the last contact while the selected tab is shown: the size changes to
    // 0, so the selected query is cleared and the add tab opens.
    LaunchedEffect(hasLoaded, contacts.size) {
        if (hasLoaded && !initialTabResolved) {
            selectedTabIndex = if (contacts.isNotEmpty()) ALERT_TAB_SELECTED else ALERT_TAB_ADD
            addMode = if (contactsPermissionGranted) ALERT_ADD_FROM_CONTACTS else ALERT_ADD_MANUAL
            initialTabResolved = true
        }

        if (hasLoaded && contacts.isEmpty() && selectedTabIndex == ALERT_TAB_SELECTED) {
            selectedSearchText = ""
            selectedTabIndex = ALERT_TAB_ADD
        }
    }

    // Reacts when the permission holder changes, which happens mainly through the resume observer.
    // A revoked permission forces manual mode. A granted permission reloads the list with the
    // current query, but only while contacts mode is active. In manual mode nothing is loaded
    // until the user switches modes.
    LaunchedEffect(contactsPermissionGranted) {
        if (!contactsPermissionGranted && addMode == ALERT_ADD_FROM_CONTACTS) {
            addMode = ALERT_ADD_MANUAL
        } else if (contactsPermissionGranted && addMode == ALERT_ADD_FROM_CONTACTS) {
            loadAvailableContacts(searchText)
        }
    }

    // Loads the pickable list each time the user arrives at the add tab in contacts mode, using
    // the query already typed, so the list never shows results for an outdated query.
    LaunchedEffect(selectedTabIndex, addMode) {
        if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS && contactsPermissionGranted) {
            loadAvailableContacts(searchText)
        }
    }

    // The permission may have been granted in the system settings while the screen was paused
    DisposableEffect(lifecycleOwner) {
        // Re-reads the real permission on every resume. Writing it into the state holder also
        // restarts the permission effect above.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                contactsPermissionGranted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED

                // Runs in the screen's coroutine scope because loadAvailableContacts suspends and
                // the observer callback is not a coroutine. It always asks the caller to reload,
                // reloads the pickable list only when the add tab in contacts mode is visible, and
                // empties that list when the permission is missing, so names read earlier are no
                // longer shown.
                scope.launch {
                    onRefresh()
                    if (contactsPermissionGranted) {
                        if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS) {
                            loadAvailableContacts(searchText)
                        }
                    } else {
                        availableContacts = emptyList()
                    }
                }
            }
        }

        // Keyed on lifecycleOwner, so a new owner gets a new observer and the old one is removed
        // first.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removes the observer when the screen leaves composition, so it no longer writes into
        // state that is gone.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Recomputed on every recomposition from the caller's list, so different spellings of one
    // number compare as equal. For example, a saved "+972 50-123-4567" and a device entry
    // "050-1234567" both become "0501234567", and the device row is shown as already chosen.
    val selectedPhones = contacts.map { normalizeAlertPhone(it.phone_number) }.toSet()

    // Filters by the selected-tab query, then keeps only the first saved entry for each normalized
    // phone. Two saved rows that differ only in how the number is formatted are therefore listed
    // once.
    val filteredSelectedContacts = contacts.filter { contact ->
        alertContactMatchesQuery(contact.contact_name, contact.phone_number, selectedSearchText)
    }.distinctBy { normalizeAlertPhone(it.phone_number) }

    // Content padding is zero here because ImpostorAlertContactsContent applies its own 24dp
    // padding.
    ProfileAreaScaffold(
        "אנשי קשר לדיווח התחזות",
        profile,
        false,
        onBack,
        onMenuClick,
        false,
        PaddingValues(0.dp)
    ) {
        // Forces right-to-left layout for the tab content whatever the device locale is. The
        // dialogs below are outside this provider and use RtlText for their text.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl
        ) {
            // A new instance is built with the current values on every recomposition and invoked
            // at once. Plain values such as contacts, isSaving and selectedPhones are fixed for
            // that pass. The MutableState holders are shared, so every write the content makes
            // lands in this screen's state.
            ImpostorAlertContactsContent(
                contacts = contacts,
                maxContacts = maxContacts,
                isLoading = isLoading,
                hasLoaded = hasLoaded,
                contactsPermissionGranted = contactsPermissionGrantedState,
                availableSearchFocusRequester = availableSearchFocusRequester,
                availableScrollState = availableListScrollState,
                selectedSearchFocusRequester = selectedSearchFocusRequester,
                selectedScrollState = selectedListScrollState,
                selectedTabIndex = selectedTabIndexState,
                addMode = addModeState,
                searchText = searchTextState,
                scope = scope,
                availableContacts = availableContactsState,
                repository = repository,
                context = context,
                selectedPhones = selectedPhones,
                isSaving = isSaving,
                onClearMessage = onClearMessage,
                onCreate = onCreate,
                localDialogTitle = localDialogTitleState,
                localDialogText = localDialogTextState,
                localDialogVisible = localDialogVisibleState,
                manualName = manualNameState,
                manualPhone = manualPhoneState,
                selectedSearchText = selectedSearchTextState,
                filteredSelectedContacts = filteredSelectedContacts,
                contactPendingRemoval = contactPendingDeleteState
            )()
        }
    }

    // Copied into a local val so the null check smart-casts, and so the button lambdas capture one
    // fixed contact even if the delegated state changes later.
    val contactToRemove = contactPendingDelete
    if (contactToRemove != null) {
        // Keyed on isSaving, so a tap outside the dialog is ignored while a save or delete runs.
        AlertDialog(
            onDismissRequest = remember(isSaving) { { if (!isSaving) contactPendingDelete = null } },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = remember { { contactPendingDelete = null } },
                        enabled = !isSaving
                    ) {
                        Text("ביטול")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // Clears any earlier message, sends the contact's id to onDelete and closes
                    // the dialog at once. The dialog does not wait for the delete to finish; its
                    // outcome arrives later through message or errorMessage.
                    OutlinedButton(
                        onClick = remember(onClearMessage, onDelete, contactToRemove) {
                            {
                                onClearMessage()
                                onDelete(contactToRemove.id)
                                contactPendingDelete = null
                            }
                        },
                        enabled = !isSaving
                    ) {
                        Text("הסרה")
                    }
                }
            },
            dismissButton = {},
            title = {
                RtlText("הסרת איש קשר", Modifier.fillMaxWidth())
            },
            text = {
                RtlText("האם להסיר את איש הקשר מרשימת אנשי הקשר לדיווח?", Modifier.fillMaxWidth())
            }
        )
    }

    // onDismissRequest does nothing, so only the button can close this dialog, and the user has to
    // confirm the caller's message.
    if (!message.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // On confirmation it clears the message, empties both search fields, scrolls
                    // both lists to the top and reloads the pickable list when contacts mode is
                    // visible, so a contact just added appears as already chosen.
                    OutlinedButton(
                        onClick = {
                            onClearMessage()
                            searchText = ""
                            selectedSearchText = ""
                            scope.launch {
                                availableListScrollState.scrollTo(0)
                                selectedListScrollState.scrollTo(0)
                                if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS && contactsPermissionGranted) {
                                    // searchText was reset to an empty string just above, so this
                                    // reloads the full unfiltered list and then drops focus from
                                    // the search field.
                                    loadAvailableContacts(searchText)
                                    availableSearchFocusRequester.freeFocus()
                                }
                            }
                        }
                    ) {
                        Text("אישור")
                    }
                }
            },
            title = {
                RtlText("הודעה", Modifier.fillMaxWidth())
            },
            text = {
                RtlText(message, Modifier.fillMaxWidth())
            }
        )
    }

    // Like the message dialog, it can only be closed with its button, which clears both caller
    // messages through onClearMessage.
    if (!errorMessage.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    OutlinedButton(onClick = onClearMessage) {
                        Text("אישור")
                    }
                }
            },
            title = {
                RtlText("שגיאה", Modifier.fillMaxWidth())
            },
            text = {
                RtlText(errorMessage, Modifier.fillMaxWidth())
            }
        )
    }

    // Shows the local validation messages. Unlike the caller's dialogs, this one also closes when
    // the user taps outside it.
    if (localDialogVisible) {
        AlertDialog(
            onDismissRequest = remember { { localDialogVisible = false } },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    OutlinedButton(onClick = remember { { localDialogVisible = false } }) {
                        Text("אישור")
                    }
                }
            },
            title = {
                RtlText(localDialogTitle, Modifier.fillMaxWidth())
            },
            text = {
                RtlText(localDialogText, Modifier.fillMaxWidth())
            }
        )
    }
}

/**
 * Draws the body of the screen from values captured in one recomposition. The plain fields are
 * read-only copies, while every MutableState field is shared with ImpostorAlertContactsScreen, so
 * a tab switch, a mode change, a typed query or a removal request made here updates the screen
 * that owns the state.
 */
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
     * searchJob holds the job last started by the search handler across recompositions, so a later
     * keystroke can reach it. Because the remember is tied to this call's position in the screen,
     * the job survives even though the class instance does not.
     */
    @Composable
    operator fun invoke() {
        val searchJob = remember { mutableStateOf<Job?>(null) }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp)
        ) {
            // The selected index drives the tab indicator. ImpostorAlertTabs writes the user's
            // choice back into the shared holder.
            TabRow(selectedTabIndex = selectedTabIndex.value) {
                ImpostorAlertTabs(
                    contacts = contacts,
                    selectedTabIndex = selectedTabIndex,
                    addContactsTabText = AlertContactsAddTabText,
                )
            }

            Spacer(Modifier.height(12.dp))
            // Counts the raw saved list against the limit, for example 3 of 5. It is not the
            // deduplicated or filtered list, so it matches the count that validateAndCreate checks
            // against maxContacts.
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

            // The spinner appears only for the first load. Later refreshes, with hasLoaded already
            // true, keep the current lists on screen.
            if (isLoading && !hasLoaded) {
                Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
                Spacer(Modifier.height(12.dp))
            }

            // The literals 0 and 1 match ALERT_TAB_ADD and ALERT_TAB_SELECTED, and the inner
            // checks on addMode match ALERT_ADD_FROM_CONTACTS and ALERT_ADD_MANUAL, so changing
            // those constants means changing these branches too.
            when (selectedTabIndex.value) {
                // Add tab: pick from the device contacts or enter one manually
                0 -> {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // The active mode is drawn as a filled button with an empty click handler
                        // and the inactive one as an outlined button. The contacts-mode button in
                        // either form is disabled while the permission is missing.
                        if (addMode.value == 0) {
                            Button(
                                onClick = {},
                                modifier = Modifier.weight(1f),
                                enabled = contactsPermissionGranted.value,
                            ) {
                                Text("מאנשי קשר שלך")
                            }
                        } else {
                            OutlinedButton(
                                onClick = {
                                    if (contactsPermissionGranted.value) {
                                        // Checked again inside the click handler, so the mode
                                        // never switches to contacts without the permission, even
                                        // if the button's enabled state is out of date.
                                        addMode.value = 0
                                    }
                                },
                                modifier = Modifier.weight(1f),
                                enabled = contactsPermissionGranted.value,
                            ) {
                                Text("מאנשי קשר שלך")
                            }
                        }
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

                    // Contacts mode without the permission shows an explanation instead of the
                    // search field. This can appear briefly before the permission effect in the
                    // screen switches the mode to manual.
                    if (addMode.value == 0) {
                        if (!contactsPermissionGranted.value) {
                            RtlText(
                                text = "אין הרשאה לקריאת אנשי הקשר. ניתן להוסיף איש קשר באמצעות הזנה ידנית.",
                                modifier = Modifier.fillMaxWidth(),
                            )
                        } else {
                            // Each keystroke passes the new text, the shared searchJob and the
                            // state holders to ImpostorAlertContactsSearchHandler.
                            OutlinedTextField(
                                value = searchText.value,
                                onValueChange = { value ->
                                    ImpostorAlertContactsSearchHandler(
                                        scope = scope,
                                        searchJob = searchJob,
                                        searchText = searchText,
                                        availableScrollState = availableScrollState,
                                        contactsPermissionGranted = contactsPermissionGranted,
                                        availableContacts = availableContacts,
                                        repository = repository,
                                        context = context,
                                    )(value)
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
                            // weight(1f) gives the list the height left in the column, and it
                            // scrolls with the screen-owned state that the message dialog resets.
                            Column(
                                modifier = Modifier
                                    .weight(1f)
                                    .fillMaxWidth()
                                    .verticalScroll(availableScrollState),
                            ) {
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
                                            Text(
                                                text = simplifiedPhone,
                                                modifier = Modifier.fillMaxWidth(),
                                                textAlign = TextAlign.Right,
                                            )
                                        }
                                        Spacer(Modifier.width(12.dp))
                                        // A number already in the saved list gets a disabled
                                        // marker in place of the add button, so it cannot be added
                                        // twice from this list.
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
                                            // Passes the contact, its normalized phone and the
                                            // current saved list to ValidateAndCreateContact. The
                                            // button is disabled while a save runs.
                                            Button(
                                                onClick = {
                                                    ValidateAndCreateContact(
                                                        contact = contact,
                                                        normalizedPhone = simplifiedPhone,
                                                        contacts = contacts,
                                                        maxContacts = maxContacts,
                                                        onClearMessage = onClearMessage,
                                                        onCreate = onCreate,
                                                        localDialogTitle = localDialogTitle,
                                                        localDialogText = localDialogText,
                                                        localDialogVisible = localDialogVisible,
                                                    )()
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
                        // This branch has its own rememberScrollState, so its scroll position
                        // resets whenever the user leaves manual mode.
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
                            // The phone field uses the phone keyboard and left alignment, because
                            // digits read left to right even in a right-to-left layout.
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
                            // The manual fields, the saved list and selectedPhones go to
                            // ManualAddAction. The label switches to a saving text while isSaving
                            // is true, and the button stays disabled until saving ends.
                            Button(
                                onClick = {
                                    ManualAddAction(
                                        manualName = manualName,
                                        manualPhone = manualPhone,
                                        selectedPhones = selectedPhones,
                                        contacts = contacts,
                                        maxContacts = maxContacts,
                                        onClearMessage = onClearMessage,
                                        onCreate = onCreate,
                                        localDialogTitle = localDialogTitle,
                                        localDialogText = localDialogText,
                                        localDialogVisible = localDialogVisible,
                                    )()
                                },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = !isSaving,
                            ) {
                                Text(if (isSaving) "שומר..." else "הוסף איש קשר ידנית")
                            }
                        }
                    }
                }

                // Selected tab: search and remove already chosen contacts
                1 -> {
                    // Each change scrolls the list back to the top. The filtering itself is done
                    // in the screen's filteredSelectedContacts, which is recomputed in the
                    // recomposition this write starts.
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
                        // Shown whenever the filtered list is empty, including when there are
                        // saved contacts but none matches the query.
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
                                    Text(
                                        text = normalizeAlertPhone(contact.phone_number),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right,
                                    )
                                }
                                Spacer(Modifier.width(12.dp))
                                // Only marks the contact for removal. The screen's confirmation
                                // dialog makes the actual onDelete call.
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

/**
 * Fills the pickable list for a query, and every path ends by writing the holder. When the
 * permission holder is false, the list is emptied and nothing is read. Otherwise the query is
 * trimmed and the rows are read on the IO dispatcher, from the repository on an emulator and from
 * the device contacts provider on a real device. Both sources then go through the same sanitizing
 * with the same query, so filtering, deduplication and ordering do not depend on the source.
 */
internal suspend fun loadAvailableContacts(
    contactsPermissionGranted: MutableState<Boolean>,
    availableContacts: MutableState<List<SelectableContactResponse>>,
    repository: ProfileRepository,
    context: Context,
    searchText: String
) {
    if (!contactsPermissionGranted.value) {
        availableContacts.value = emptyList()
        return
    }

    val cleanSearchQuery = searchText.trim()
    val nextContacts = try {
        // Emulators have no real address book, so the server list is used instead
        if (isEmulatorForAlertContacts()) {
            withContext(Dispatchers.IO) {
                repository.searchSelectableContacts(cleanSearchQuery)
            }
        } else {
            withContext(Dispatchers.IO) {
                readPhoneContactsForAlerts(context, cleanSearchQuery)
            }
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        Log.e("IMPOSTOR_ALERT_CONTACTS", "Failed to load phone contacts: ${exception.message}", exception)
        emptyList()
    }

    // The write happens after withContext returns, back on the caller's dispatcher, which is the
    // main thread when this is called from a LaunchedEffect or the composition's scope.
    availableContacts.value = sanitizeSelectableAlertContacts(nextContacts, cleanSearchQuery)
}

/**
 * Checks run in a fixed order and only the first failure shows a dialog: blank name, blank phone,
 * number not in mobile form, number already saved, list at capacity. Because of this order, a
 * duplicate number on a full list reports the duplicate. For example, name "  A " and phone
 * "+972-50-123-4567" become "A" and "0501234567". That passes the mobile check, and if the number
 * is not saved and 2 of 5 slots are used, the message is cleared and onCreate("A", "0501234567")
 * is called.
 */
internal fun validateAndCreate(
    contacts: List<ImpostorAlertContactDto>,
    maxContacts: Int,
    onClearMessage: () -> Unit,
    onCreate: (String, String) -> Unit,
    localDialogTitle: MutableState<String>,
    localDialogText: MutableState<String>,
    localDialogVisible: MutableState<Boolean>,
    name: String,
    phone: String
) {
    fun showLocalMessage(title: String, text: String) {
        localDialogTitle.value = title
        localDialogText.value = text
        localDialogVisible.value = true
    }

    val cleanName = name.trim()
    val cleanPhone = normalizeAlertPhone(phone)
    // Built from the list passed in, so the duplicate check compares against the caller's current
    // saved contacts in normalized form.
    val selectedPhones = contacts.map { normalizeAlertPhone(it.phone_number) }.toSet()

    when {
        cleanName.isBlank() ->
            showLocalMessage("שגיאה", "יש להזין שם מלא")

        cleanPhone.isBlank() ->
            showLocalMessage("שגיאה", "יש להזין מספר טלפון")

        // isMobileAlertPhone normalizes again, so "501234567" passes as "0501234567", while a
        // number such as "02-1234567" fails as "021234567".
        !isMobileAlertPhone(cleanPhone) ->
            showLocalMessage(
                "שגיאה",
                "מספר הטלפון חייב להתחיל ב\u05be05 ולהכיל בדיוק 10 ספרות"
            )

        cleanPhone in selectedPhones ->
            showLocalMessage(
                "שגיאה",
                "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לדיווח."
            )

        // A maxContacts of zero or less makes this branch reject every contact that passes the
        // checks above.
        contacts.size >= maxContacts ->
            showLocalMessage(
                "שגיאה",
                "ניתן לבחור עד $maxContacts אנשי קשר בלבד. כדי להוסיף איש קשר חדש, יש להסיר איש קשר קיים."
            )

        else -> {
            onClearMessage()
            onCreate(cleanName, cleanPhone)
        }
    }
}

/**
 * Shared with other files through internal visibility, while the two button colors below stay
 * private to this file.
 */
internal val AlertSelectedContactsTabGreen = Color(0xFF2E7D32)
private val AlertAddButtonGreen = Color(0xFF4CAF50)
private val AlertRemoveButtonOrange = Color(0xFFFF9800)

/**
 * Tab values match the TabRow positions, so the add tab is index 0 and the selected tab is index
 * 1. Add-mode values are a separate pair that happens to reuse 0 and 1.
 */
private const val ALERT_TAB_ADD = 0
private const val ALERT_TAB_SELECTED = 1
private const val ALERT_ADD_FROM_CONTACTS = 0
private const val ALERT_ADD_MANUAL = 1

/**
 * Cleans a raw list in one pass. It trims names, normalizes phones, drops rows whose name or phone
 * ends up blank, keeps rows matching the query, keeps the first row for each phone and sorts by
 * normalized name. A blank query keeps every valid row. A query with no digits, such as "ab", has
 * an empty phone query and can only match names. A query such as "050" is tested against names and
 * phones, where "050" matches "0501234567".
 */
private fun sanitizeSelectableAlertContacts(
    contacts: List<SelectableContactResponse>,
    query: String
): List<SelectableContactResponse> {
    val normalizedPhoneQuery = normalizeAlertPhone(query)
    val normalizedNameQuery = normalizeAlertContactName(query)

    return contacts
        .map { contact ->
            contact.copy(
                contact_name = contact.contact_name.trim(),
                phone_number = normalizeAlertPhone(contact.phone_number)
            )
        }
        .filter { contact ->
            contact.contact_name.isNotBlank() && contact.phone_number.isNotBlank()
        }
        .filter { contact ->
            normalizedNameQuery.isBlank() ||
                    normalizeAlertContactName(contact.contact_name).contains(normalizedNameQuery) ||
                    (normalizedPhoneQuery.isNotBlank() && contact.phone_number.contains(normalizedPhoneQuery))
        }
        .distinctBy { normalizeAlertPhone(it.phone_number) }
        .sortedBy { normalizeAlertContactName(it.contact_name) }
}

/**
 * Applies the same match rule as the list filters, but normalizes the stored phone here, because
 * saved contacts can arrive in any format. For example, query "123" matches phone "050-1234567"
 * through its normalized form "0501234567". Query "  Ab " matches the name "ab" ignoring case.
 */
private fun alertContactMatchesQuery(name: String, phone: String, query: String): Boolean {
    val normalizedPhoneQuery = normalizeAlertPhone(query)
    val normalizedNameQuery = normalizeAlertContactName(query)

    return normalizedNameQuery.isBlank() ||
            normalizeAlertContactName(name).contains(normalizedNameQuery) ||
            (normalizedPhoneQuery.isNotBlank() && normalizeAlertPhone(phone).contains(normalizedPhoneQuery))
}

// Strips invisible format characters and combining marks so names compare loosely
private fun normalizeAlertContactName(value: String): String {
    return value
        .replace(Regex("\\p{Cf}"), "")
        .replace(Regex("\\p{Mn}"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase(Locale.ROOT)
}

// Keeps digits only and converts international and short forms to the local 0-prefixed form
internal fun normalizeAlertPhone(phone: String): String {
    // Only digits are kept, so empty input or input without digits gives an empty string, which
    // the callers treat as no phone. For example, "+972 50 123 4567" gives "972501234567", which
    // has 12 digits and a 972 prefix, so it becomes "0501234567". "501234567" has 9 digits
    // starting with 5 and gains a leading 0. "(050) 123-4567" becomes "0501234567". "97212" is
    // shorter than 11 digits, so it stays "97212". Running the function again on its own output
    // returns the same string.
    val digits = phone.filter { it.isDigit() }

    return when {
        digits.startsWith("972") && digits.length >= 11 -> "0" + digits.removePrefix("972")
        digits.startsWith("5") && digits.length == 9 -> "0$digits"
        digits.startsWith("0") -> digits
        else -> digits
    }
}

internal fun isMobileAlertPhone(phone: String): Boolean {
    // matches needs the whole normalized string to be "05" followed by exactly 8 digits. So
    // "+972501234567" passes as "0501234567", while "05012345678", with 11 digits, fails.
    return Regex("05\\d{8}").matches(normalizeAlertPhone(phone))
}

private fun isEmulatorForAlertContacts(): Boolean {
    // Any single case-insensitive substring hit counts as an emulator, and the caller then loads
    // from the repository instead of the device address book.
    return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.BRAND.contains("generic", ignoreCase = true) ||
            Build.DEVICE.contains("generic", ignoreCase = true) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
}

/**
 * Reads every phone row from the contacts provider, with no selection arguments, sorted by display
 * name. It then filters, deduplicates and sorts in memory. The permission is checked against the
 * system here, not the screen's state holder, so a stale holder cannot cause a read that the
 * system would refuse.
 */
private fun readPhoneContactsForAlerts(
    context: Context,
    query: String
): List<SelectableContactResponse> {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
        Log.w("IMPOSTOR_ALERT_CONTACTS", "READ_CONTACTS permission not granted")
        return emptyList()
    }

    val result = mutableListOf<SelectableContactResponse>()
    val normalizedPhoneQuery = normalizeAlertPhone(query)
    val normalizedNameQuery = normalizeAlertContactName(query)

    val projection = arrayOf(
        "contact_id",
        "raw_contact_id",
        "display_name",
        "display_name",
        "data1",
        "data4"
    )

    // ContentResolver.query can return null, and the safe call below then leaves the result empty.
    val cursor = context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        "display_name ASC"
    )

    // use closes the cursor after the loop, also when a read throws.
    cursor?.use { rows ->
        val contactIdIndex = rows.getColumnIndex("contact_id")
        val rawContactIdIndex = rows.getColumnIndex("raw_contact_id")
        val displayNameIndex = rows.getColumnIndex("display_name")
        val primaryNameIndex = rows.getColumnIndex("display_name")
        val numberIndex = rows.getColumnIndex("data1")
        val normalizedNumberIndex = rows.getColumnIndex("data4")

        while (rows.moveToNext()) {
            // A missing contact id becomes "0" and a missing raw id reuses the contact id. These
            // parts form the row id, such as "12_34_0501234567".
            val contactId = if (contactIdIndex >= 0) rows.getLong(contactIdIndex).toString() else "0"
            val rawContactId = if (rawContactIdIndex >= 0) rows.getLong(rawContactIdIndex).toString() else contactId

            val displayName = if (displayNameIndex >= 0) rows.getString(displayNameIndex) ?: "" else ""
            val primaryName = if (primaryNameIndex >= 0) rows.getString(primaryNameIndex) ?: "" else ""
            val name = displayName.ifBlank { primaryName }.trim()

            val number = if (numberIndex >= 0) rows.getString(numberIndex) ?: "" else ""
            val normalizedNumber = if (normalizedNumberIndex >= 0) rows.getString(normalizedNumberIndex) ?: "" else ""
            // The column read as number is used first. The one read as normalized number is used
            // only when the first is blank, and either goes through normalizeAlertPhone.
            val phone = normalizeAlertPhone(number.ifBlank { normalizedNumber })

            // Rows with no name or no digits are skipped, because they cannot be shown or saved.
            if (name.isBlank() || phone.isBlank()) {
                continue
            }

            // Uses the same rule as sanitizeSelectableAlertContacts and alertContactMatchesQuery,
            // applied here so that rows that do not match are dropped before they are collected.
            val matchesQuery = normalizedNameQuery.isBlank() ||
                    normalizeAlertContactName(name).contains(normalizedNameQuery) ||
                    (normalizedPhoneQuery.isNotBlank() && phone.contains(normalizedPhoneQuery))
            if (!matchesQuery) {
                continue
            }

            result.add(SelectableContactResponse("${contactId}_${rawContactId}_$phone", name, phone))
        }
    }

    // Keeps the first row for each phone in cursor order, which is ascending display name. It then
    // sorts by normalized name. loadAvailableContacts sanitizes this list again with the same
    // query, and that second pass does not change the result.
    return result
        .distinctBy { normalizeAlertPhone(it.phone_number) }
        .sortedBy { normalizeAlertContactName(it.contact_name) }
}
