/*
 * Renders a right-to-left Compose screen for managing the user's trusted verification contacts.
 * One tab adds contacts, either by picking from device contacts or by typing a name and phone, and
 * the other tab lists the contacts already chosen. All state lives in remembered Compose state
 * inside the single composable. Local suspend helpers fetch the trusted list and the selectable
 * device contacts through ProfileRepository, and every add or remove goes through the repository
 * and then reloads those lists. Effects pick the starting tab once the trusted list first loads,
 * fall back to manual entry when contacts permission is missing, and refresh the current tab on
 * each resume.
 */
package com.solrodor.deepfakeapp.ui

import android.Manifest
import android.content.pm.PackageManager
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.profile.ProfileRepository
import com.solrodor.deepfakeapp.ui.components.RtlText
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tab index for picking from device contacts. It is also one of the two values addMode can hold,
 * so the first tab can show either add mode.
 */
private const val MANAGEMENT_TAB_SELECT = 0

/**
 * Tab index for typing a contact by hand. It is also the other value addMode can hold.
 */
private const val MANAGEMENT_TAB_MANUAL = 1

/**
 * Tab index for the list of already chosen contacts. The TabRow shows it in position 1, not 2.
 */
private const val MANAGEMENT_TAB_SELECTED = 2

/**
 * Used for the second tab's label and for the count line, but only while at least one trusted
 * contact exists.
 */
internal val ManagementSelectedContactsTabGreen = Color(0xFF2E7D32)

@Composable
fun TrustedContactsManagementScreen(
    onBack: () -> Unit,
    showHeader: Boolean = true
) {
    // The screen's logical tab, one of the three MANAGEMENT_TAB_* values. It starts on the picker
    // tab, so the first load fetches both lists before the initial tab is chosen.
    var selectedTabIndex by remember { mutableStateOf(MANAGEMENT_TAB_SELECT) }
    // Remembers which add mode the first tab shows (picker or manual). Whenever the screen leaves
    // the chosen-contacts tab, selectedTabIndex is set back to this value.
    var addMode by remember { mutableStateOf(MANAGEMENT_TAB_SELECT) }
    // Becomes true after the first trusted-list fetch, whether it succeeded or failed. The effect
    // that chooses the starting tab waits for it.
    var hasLoadedTrustedContacts by remember { mutableStateOf(false) }
    // Set once, after the starting tab has been picked. Later changes to the trusted list or
    // permission must not override the user's tab choice.
    var initialTabResolved by remember { mutableStateOf(false) }
    var searchText by remember { mutableStateOf("") }
    // Holds the coroutine of the latest picker search, so each keystroke can cancel the previous
    // one.
    var searchJob by remember { mutableStateOf<Job?>(null) }
    // Filter text for the chosen-contacts tab. Filtering is local, through
    // filterTrustedContactsForManagement, and the server is never queried with it.
    var selectedSearchText by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<SelectableContactResponse>()) }
    var trustedContacts by remember { mutableStateOf(emptyList<ProfileTrustedContactDto>()) }
    // A non-null value means the removal confirmation dialog is open for that contact.
    var contactPendingRemoval by remember { mutableStateOf<ProfileTrustedContactDto?>(null) }
    var showRemoveSuccessDialog by remember { mutableStateOf(false) }
    var showAddSuccessDialog by remember { mutableStateOf(false) }
    var showMessageDialog by remember { mutableStateOf(false) }
    var messageTitle by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }
    // Text for the add-success dialog, set on each successful add. If it is blank, the dialog uses
    // its own fallback text.
    var lastAddedContactMessage by remember { mutableStateOf("") }
    // True while an add or remove request runs. It disables the manual add button, the remove
    // buttons and the correction dialog buttons.
    var isSaving by remember { mutableStateOf(false) }
    // Normalized phone of the contact being added. While it is non-null, every picker Add button
    // is disabled, and the matching row shows an in-progress label.
    var savingPhone by remember { mutableStateOf<String?>(null) }
    var showLandlineInfoDialog by remember { mutableStateOf(false) }
    var showFixDialog by remember { mutableStateOf(false) }
    // The picked contact whose non-mobile number opened the landline flow. It is set and cleared
    // alongside fixedName and fixedPhone.
    var contactToFix by remember { mutableStateOf<SelectableContactResponse?>(null) }
    var fixedName by remember { mutableStateOf("") }
    var fixedPhone by remember { mutableStateOf("") }
    var manualName by remember { mutableStateOf("") }
    var manualPhone by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Created again only when the context changes, so recompositions share one repository
    // instance.
    val repository = remember(context) { ProfileRepository(context) }
    // Read once at first composition. loadAvailableContacts refreshes it on later loads, so a
    // permission granted in system settings is picked up on the next resume or search.
    val contactsPermissionGranted = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // Each requester is attached only to its own tab's search field. That field exists only while
    // its tab is shown.
    val availableSearchFocusRequester = remember { FocusRequester() }
    val selectedSearchFocusRequester = remember { FocusRequester() }
    // Hoisted so the search handlers and success dialogs can reset the picker list and chosen list
    // to the top.
    val availableScrollState = rememberScrollState()
    val selectedScrollState = rememberScrollState()

    // Replaces trustedContacts only on success; on failure the previous list stays. The loaded
    // flag is set in both cases, so the initial-tab effect still runs when the fetch fails.
    suspend fun loadTrustedContacts() {
        repository.current()
            .onSuccess { response ->
                trustedContacts = response.trusted_contacts
            }
        hasLoadedTrustedContacts = true
    }

    // Refreshes the permission flag first and reloads the trusted list second, so the picker can
    // mark already added rows. When permission is missing, the picker list is emptied and device
    // contacts are not queried. On a failed fetch the old results stay.
    suspend fun loadAvailableContacts(query: String) {
        contactsPermissionGranted.value = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED
        loadTrustedContacts()
        if (!contactsPermissionGranted.value) {
            results = emptyList()
            return
        }
        repository.selectableContacts(query)
            .onSuccess { contacts ->
                results = contacts
            }
    }

    // Callers pass an already normalized phone. The duplicate test normalizes each stored number
    // and compares it to that phone, using the last loaded trusted list. On success the picker and
    // trusted lists are reloaded, the screen moves to the chosen-contacts tab and the success
    // dialog opens. The saving flags are cleared after either outcome.
    fun addTrustedContact(name: String, phone: String) {
        // A duplicate stops here with a message dialog, before any request is sent or any saving
        // flag is set.
        if (trustedContacts.any { normalizePhone(it.phone_number) == phone }) {
            messageTitle = "איש הקשר כבר קיים"
            messageText = "מספר הטלפון כבר נמצא ברשימת אנשי הקשר לאימות."
            showMessageDialog = true
            return
        }
        savingPhone = phone
        isSaving = true
        scope.launch {
            repository.addTrustedContact(name, phone)
                .onSuccess {
                    lastAddedContactMessage = "$name נוסף בהצלחה לרשימת אנשי הקשר לאימות."
                    // Inline onSuccess lets this suspend call run inside the launched coroutine.
                    // It reloads both lists before the tab switch, so the new entry is already
                    // present.
                    loadAvailableContacts(searchText)
                    selectedTabIndex = MANAGEMENT_TAB_SELECTED
                    showAddSuccessDialog = true
                }
                .onFailure { error ->
                    messageTitle = "לא ניתן להוסיף"
                    // A failure without a message falls back to a fixed text, so the dialog is
                    // never empty.
                    messageText = error.message ?: "לא הצלחנו להוסיף את איש הקשר לאימות."
                    showMessageDialog = true
                }
            isSaving = false
            savingPhone = null
        }
    }

    // Runs on the first composition and on every tab change. The picker tab reloads both lists,
    // and the other two tabs reload only the trusted list.
    LaunchedEffect(selectedTabIndex) {
        when (selectedTabIndex) {
            MANAGEMENT_TAB_SELECT -> loadAvailableContacts(searchText)
            MANAGEMENT_TAB_MANUAL, MANAGEMENT_TAB_SELECTED -> loadTrustedContacts()
        }
    }
    // Repeats the tab-specific reload on every ON_RESUME. That lets contacts or a permission
    // changed outside the app appear on return. The observer is removed on dispose or when the
    // lifecycle owner changes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                scope.launch {
                    when (selectedTabIndex) {
                        MANAGEMENT_TAB_SELECT -> loadAvailableContacts(searchText)
                        MANAGEMENT_TAB_MANUAL, MANAGEMENT_TAB_SELECTED -> loadTrustedContacts()
                    }
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    // Runs at first composition and whenever the permission flag changes. Without permission,
    // picker mode switches to manual, and the screen moves to the manual tab unless it is on the
    // chosen list. A granted permission restores picker mode only before the starting tab is
    // resolved, so a later grant leaves the user's current mode alone.
    LaunchedEffect(contactsPermissionGranted.value) {
        if (!contactsPermissionGranted.value && addMode == MANAGEMENT_TAB_SELECT) {
            addMode = MANAGEMENT_TAB_MANUAL
            if (selectedTabIndex != MANAGEMENT_TAB_SELECTED) {
                selectedTabIndex = MANAGEMENT_TAB_MANUAL
            }
        } else if (contactsPermissionGranted.value && !initialTabResolved) {
            addMode = MANAGEMENT_TAB_SELECT
        }
    }

    // Contacts with a name and a phone, one entry per normalized phone number
    val availableContacts = results
        .filter { it.contact_name.trim().isNotBlank() && it.phone_number.isNotBlank() }
        .distinctBy { normalizePhone(it.phone_number) }
    // Recomputed on every composition from the full trusted list and the local filter text. The
    // chosen-contacts tab renders this list.
    val filteredTrustedContacts = filterTrustedContactsForManagement(
        trustedContacts,
        selectedSearchText
    )
    // Tracks the full list, not the filtered one. A filter that matches nothing therefore keeps
    // the tab available and shows the empty message instead.
    val hasSelectedContacts = trustedContacts.isNotEmpty()

    // Chooses the starting tab once. After the first trusted load, the screen opens the chosen
    // list if it has entries, and otherwise opens addMode, which the permission effect may already
    // have set to manual.
    LaunchedEffect(hasLoadedTrustedContacts, hasSelectedContacts) {
        if (hasLoadedTrustedContacts && !initialTabResolved) {
            selectedTabIndex = if (hasSelectedContacts) {
                MANAGEMENT_TAB_SELECTED
            } else {
                addMode
            }
            initialTabResolved = true
        }
    }

    // When the last trusted contact is removed, this leaves the chosen-contacts tab for the
    // current add mode and clears its filter. The clear keeps a stale query from hiding results
    // the next time the tab opens.
    LaunchedEffect(hasSelectedContacts, selectedTabIndex, contactsPermissionGranted.value) {
        if (!hasSelectedContacts && selectedTabIndex == MANAGEMENT_TAB_SELECTED) {
            selectedSearchText = ""
            selectedTabIndex = addMode
        }
    }

    // The whole screen is laid out right-to-left
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // Fills the screen. Each tab's list column takes the leftover height through weight(1f),
        // so only the list scrolls.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The header and its back button are optional, so the screen can be embedded without
            // them.
            if (showHeader) {
                Box(modifier = Modifier.fillMaxWidth()) {
                    TextButton(onClick = { onBack() }, modifier = Modifier.align(Alignment.CenterEnd)) {
                        Text("חזרה")
                    }
                    Text(
                        text = "ניהול אנשי קשר לאימות",
                        modifier = Modifier.align(Alignment.Center),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Two visual tabs stand for three logical states. Position 0 is whichever add mode is
            // active and position 1 is the chosen list; for example, MANAGEMENT_TAB_MANUAL maps to
            // 0.
            TabRow(selectedTabIndex = if (selectedTabIndex == MANAGEMENT_TAB_SELECTED) 1 else 0) {
                Tab(
                    selected = selectedTabIndex != MANAGEMENT_TAB_SELECTED,
                    onClick = { selectedTabIndex = addMode },
                    text = { Text(if (addMode == MANAGEMENT_TAB_SELECT) "בחירה מאנשי קשר" else "הוספה ידנית") }
                )
                // Tapping this tab does nothing while no trusted contacts exist. Effect 228 would
                // switch straight back anyway.
                Tab(
                    selected = selectedTabIndex == MANAGEMENT_TAB_SELECTED,
                    onClick = {
                        if (hasSelectedContacts) {
                            selectedTabIndex = MANAGEMENT_TAB_SELECTED
                        }
                    },
                    text = {
                        Text(
                            "אנשי קשר לאימות",
                            color = if (hasSelectedContacts) ManagementSelectedContactsTabGreen else Color.Unspecified
                        )
                    }
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // Counts the whole trusted list, not the filtered one.
            Text(
                text = "נבחרו ${trustedContacts.size}",
                modifier = Modifier.fillMaxWidth(),
                color = if (hasSelectedContacts) ManagementSelectedContactsTabGreen else MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Right,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(modifier = Modifier.height(12.dp))

            // The mode switch row appears only on the add tabs. The active mode shows as a filled
            // button with no action, and the other mode shows as an outlined button that switches
            // to it.
            if (selectedTabIndex != MANAGEMENT_TAB_SELECTED) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    if (addMode == MANAGEMENT_TAB_SELECT) {
                        Button(
                            onClick = {},
                            modifier = Modifier.weight(1f),
                            enabled = contactsPermissionGranted.value
                        ) {
                            Text("בחירה מאנשי קשר")
                        }
                    } else {
                        // Going back to picker mode needs contacts permission. Without it, the
                        // button is disabled and its label says permission is missing.
                        OutlinedButton(
                            onClick = {
                                if (contactsPermissionGranted.value) {
                                    addMode = MANAGEMENT_TAB_SELECT
                                    selectedTabIndex = MANAGEMENT_TAB_SELECT
                                }
                            },
                            modifier = Modifier.weight(1f),
                            enabled = contactsPermissionGranted.value
                        ) {
                            Text(if (contactsPermissionGranted.value) "בחירה מאנשי קשר" else "אין הרשאה לאנשי קשר")
                        }
                    }
                    if (addMode == MANAGEMENT_TAB_MANUAL) {
                        Button(onClick = {}, modifier = Modifier.weight(1f)) {
                            Text("הוספה ידנית")
                        }
                    } else {
                        OutlinedButton(
                            onClick = {
                                addMode = MANAGEMENT_TAB_MANUAL
                                selectedTabIndex = MANAGEMENT_TAB_MANUAL
                            },
                            modifier = Modifier.weight(1f)
                        ) {
                            Text("הוספה ידנית")
                        }
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
            }

            when (selectedTabIndex) {
                MANAGEMENT_TAB_SELECT -> {
                    // Each edit cancels the prior search coroutine, scrolls to the top and runs a
                    // new server search with the new text.
                    OutlinedTextField(
                        value = searchText,
                        onValueChange = { value ->
                            searchText = value
                            searchJob?.cancel()
                            searchJob = scope.launch {
                                availableScrollState.scrollTo(0)
                                loadAvailableContacts(value)
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(availableSearchFocusRequester),
                        textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                        placeholder = { Text("חיפוש") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(availableScrollState)
                    ) {
                        // Rows come from availableContacts, so blank names and blank phones are
                        // skipped, and repeated numbers appear once.
                        availableContacts.forEach { contact ->
                            val normalizedPhone = normalizePhone(contact.phone_number)
                            // Decides whether Add saves directly or opens the landline notice for
                            // correction first.
                            val isMobile = isMobilePhone(normalizedPhone)
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.End
                                ) {
                                    Text(
                                        text = contact.contact_name.trim(),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right
                                    )
                                    Text(
                                        text = normalizedPhone,
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right
                                    )
                                }
                                Spacer(modifier = Modifier.width(12.dp))
                                // Numbers already on the trusted list get a disabled button
                                // instead of Add. The comparison uses normalized forms on both
                                // sides.
                                if (trustedContacts.any { normalizePhone(it.phone_number) == normalizedPhone }) {
                                    OutlinedButton(
                                        onClick = {},
                                        modifier = Modifier.width(100.dp),
                                        enabled = false,
                                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                    ) {
                                        Text("נוסף")
                                    }
                                } else {
                                    Button(
                                        onClick = {
                                            if (isMobile) {
                                                // The trimmed name and normalized phone are sent,
                                                // matching what the row displays.
                                                addTrustedContact(contact.contact_name.trim(), normalizedPhone)
                                            } else {
                                                // A non-mobile number is not sent. The correction
                                                // fields are prefilled from this row and the notice
                                                // dialog opens.
                                                contactToFix = contact
                                                fixedName = contact.contact_name.trim()
                                                fixedPhone = normalizedPhone
                                                showLandlineInfoDialog = true
                                            }
                                        },
                                        modifier = Modifier.width(100.dp),
                                        enabled = savingPhone == null,
                                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)),
                                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                    ) {
                                        Text(if (savingPhone == normalizedPhone) "מוסיף..." else "הוסף")
                                    }
                                }
                            }
                        }
                    }
                }
                // This tab's scroll state is created inline, so nothing outside the tab resets it.
                MANAGEMENT_TAB_MANUAL -> {
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                    ) {
                        OutlinedTextField(
                            value = manualName,
                            onValueChange = { manualName = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = LocalTextStyle.current.copy(
                                textAlign = TextAlign.Right,
                                textDirection = TextDirection.Content
                            ),
                            label = { Text("שם") },
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Left-aligned, unlike the name field, while TextDirection.Content still
                        // follows the typed characters.
                        OutlinedTextField(
                            value = manualPhone,
                            onValueChange = { manualPhone = it },
                            modifier = Modifier.fillMaxWidth(),
                            textStyle = LocalTextStyle.current.copy(
                                textAlign = TextAlign.Left,
                                textDirection = TextDirection.Content
                            ),
                            label = { Text("טלפון") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                        // Name is trimmed and phone normalized before the blank check, so
                        // whitespace-only input counts as missing. A non-mobile number is refused
                        // as on the sign-up screen.
                        Button(
                            onClick = {
                                val name = manualName.trim()
                                val phone = normalizePhone(manualPhone)
                                if (name.isBlank() || phone.isBlank()) {
                                    messageTitle = "חסרים פרטים"
                                    messageText = "יש להזין שם ומספר טלפון."
                                    showMessageDialog = true
                                } else if (!isMobilePhone(phone)) {
                                    messageTitle = "שגיאה"
                                    messageText = "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות"
                                    showMessageDialog = true
                                } else {
                                    addTrustedContact(name, phone)
                                }
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isSaving
                        ) {
                            Text(if (isSaving) "מוסיף..." else "הוספה")
                        }
                    }
                }
                MANAGEMENT_TAB_SELECTED -> {
                    // Filtering uses selectedSearchText locally. The launched reload only
                    // refreshes the trusted list from the server and resets the scroll, and there
                    // is no job to cancel overlapping reloads.
                    OutlinedTextField(
                        value = selectedSearchText,
                        onValueChange = { value ->
                            selectedSearchText = value
                            scope.launch {
                                selectedScrollState.scrollTo(0)
                                loadTrustedContacts()
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(selectedSearchFocusRequester),
                        textStyle = TextStyle(textAlign = TextAlign.Right, textDirection = TextDirection.Content),
                        placeholder = { Text("חיפוש") },
                        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(16.dp))
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(selectedScrollState)
                    ) {
                        // Header widths match the row cells below: 64dp for each check column and
                        // 72dp for the remove-button slot. The columns line up only while those
                        // widths agree.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(bottom = 6.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "איש קשר",
                                modifier = Modifier.weight(1f),
                                textAlign = TextAlign.Right,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "מאמת\nאותי",
                                modifier = Modifier.width(64.dp),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Text(
                                text = "רשום\nבווריפרו",
                                modifier = Modifier.width(64.dp),
                                textAlign = TextAlign.Center,
                                style = MaterialTheme.typography.labelSmall
                            )
                            Spacer(modifier = Modifier.width(8.dp))
                            Spacer(modifier = Modifier.width(72.dp))
                        }
                        Divider()
                        // Shown when the trusted list is empty or when the filter matches nothing.
                        if (filteredTrustedContacts.isEmpty()) {
                            Text(
                                text = "לא נבחרו אנשי קשר לאימות.",
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 18.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.Center
                            )
                        }
                        filteredTrustedContacts.forEach { contact ->
                            val isRegistered = contact.is_registered_verifro || contact.is_registered_user
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(vertical = 8.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(
                                    modifier = Modifier.weight(1f),
                                    horizontalAlignment = Alignment.End
                                ) {
                                    // contact_name can be null in this DTO, so it falls back to an
                                    // empty string before trimming.
                                    Text(
                                        text = (contact.contact_name ?: "").trim(),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right
                                    )
                                    Text(
                                        text = normalizePhone(contact.phone_number),
                                        modifier = Modifier.fillMaxWidth(),
                                        textAlign = TextAlign.Right
                                    )
                                }
                                Spacer(modifier = Modifier.width(8.dp))
                                // Shows a check or a cross, each in its own color, depending on
                                // verifies_me.
                                Text(
                                    text = if (contact.verifies_me) "\u2713" else "\u2717",
                                    modifier = Modifier.width(64.dp),
                                    color = if (contact.verifies_me) Color(0xFF2E7D32) else Color(0xFFD32F2F),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                Text(
                                    text = if (isRegistered) "\u2713" else "\u2717",
                                    modifier = Modifier.width(64.dp),
                                    color = if (isRegistered) Color(0xFF2E7D32) else Color(0xFFD32F2F),
                                    textAlign = TextAlign.Center,
                                    style = MaterialTheme.typography.titleMedium
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // Only opens the confirmation dialog. Removal happens in that
                                // dialog's confirm handler.
                                Button(
                                    onClick = { contactPendingRemoval = contact },
                                    modifier = Modifier.width(72.dp),
                                    enabled = !isSaving,
                                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF9800)),
                                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 8.dp)
                                ) {
                                    Text("הסר")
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

    // The dialog is open while a contact is pending. Dismissing it or tapping cancel clears the
    // pending contact without any request.
    if (contactPendingRemoval != null) {
        AlertDialog(
            onDismissRequest = { contactPendingRemoval = null },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(onClick = { contactPendingRemoval = null }) {
                        Text("ביטול")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The pending contact is copied to a local value and the state is cleared
                    // before the request starts. The dialog closes at once, and the coroutine
                    // still has the contact. The remove call sends the normalized phone.
                    OutlinedButton(
                        onClick = {
                            val pendingRemoval = contactPendingRemoval
                            contactPendingRemoval = null
                            if (pendingRemoval != null) {
                                isSaving = true
                                scope.launch {
                                    repository.removeTrustedContact(normalizePhone(pendingRemoval.phone_number))
                                        .onSuccess {
                                            // Reloads both lists; if the list is now empty, effect
                                            // 228 moves the screen off the chosen tab.
                                            loadAvailableContacts(searchText)
                                            showRemoveSuccessDialog = true
                                        }
                                        .onFailure { error ->
                                            messageTitle = "לא הצלחנו להסיר"
                                            messageText = error.message ?: "לא הצלחנו להסיר את איש הקשר."
                                            showMessageDialog = true
                                        }
                                    isSaving = false
                                }
                            }
                        }
                    ) {
                        Text("הסר")
                    }
                }
            },
            dismissButton = {},
            title = { Text("הסרת איש קשר") },
            text = { Text("להסיר את איש הקשר מרשימת אנשי הקשר לאימות?") }
        )
    }

    // Tells the user that only mobile numbers can be added. It leads either to cancelling, which
    // clears the correction fields, or to the correction dialog.
    if (showLandlineInfoDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) {
                    showLandlineInfoDialog = false
                    contactToFix = null
                    fixedName = ""
                    fixedPhone = ""
                }
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = {
                            showLandlineInfoDialog = false
                            contactToFix = null
                            fixedName = ""
                            fixedPhone = ""
                        },
                        enabled = !isSaving
                    ) {
                        Text("ביטול")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    OutlinedButton(
                        onClick = {
                            showLandlineInfoDialog = false
                            showFixDialog = true
                        },
                        enabled = !isSaving
                    ) {
                        Text("תיקון")
                    }
                }
            },
            dismissButton = {},
            title = { Text("מספר קווי") },
            text = { Text("ניתן להוסיף לאימות רק מספר טלפון נייד. אפשר לתקן את פרטי איש הקשר.") }
        )
    }

    // Edits the prefilled name and phone. Cancel only hides the dialog and leaves fixedName,
    // fixedPhone and contactToFix as they are.
    if (showFixDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) {
                    showFixDialog = false
                }
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(onClick = { showFixDialog = false }, enabled = !isSaving) {
                        Text("ביטול")
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // A blank name or non-mobile number keeps this dialog open and shows the
                    // message dialog. Valid input closes the dialog and goes through
                    // addTrustedContact, including its duplicate check.
                    OutlinedButton(
                        onClick = {
                            val name = fixedName.trim()
                            val phone = normalizePhone(fixedPhone)
                            if (name.isBlank() || !isMobilePhone(phone)) {
                                messageTitle = "פרטים לא תקינים"
                                messageText = "יש להזין שם ומספר טלפון נייד תקין."
                                showMessageDialog = true
                            } else {
                                showFixDialog = false
                                contactToFix = null
                                addTrustedContact(name, phone)
                            }
                        },
                        enabled = !isSaving
                    ) {
                        Text(if (isSaving) "שומר..." else "שמירה")
                    }
                }
            },
            dismissButton = {},
            title = { Text("תיקון פרטי איש קשר") },
            text = {
                Column {
                    OutlinedTextField(
                        value = fixedName,
                        onValueChange = { fixedName = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = LocalTextStyle.current.copy(
                            textAlign = TextAlign.Right,
                            textDirection = TextDirection.Content
                        ),
                        label = { Text("שם") },
                        singleLine = true
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    OutlinedTextField(
                        value = fixedPhone,
                        onValueChange = { fixedPhone = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = LocalTextStyle.current.copy(
                            textAlign = TextAlign.Left,
                            textDirection = TextDirection.Content
                        ),
                        label = { Text("טלפון נייד") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true
                    )
                }
            }
        )
    }

    // Tapping OK clears the chosen-list filter, scrolls to the top and reloads both lists with the
    // current picker search.
    if (showRemoveSuccessDialog) {
        AlertDialog(
            onDismissRequest = { showRemoveSuccessDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    OutlinedButton(
                        onClick = {
                            showRemoveSuccessDialog = false
                            selectedSearchText = ""
                            scope.launch {
                                selectedScrollState.scrollTo(0)
                                loadAvailableContacts(searchText)
                            }
                        }
                    ) {
                        Text("אישור")
                    }
                }
            },
            title = { Text("איש הקשר הוסר") },
            text = { Text("איש הקשר הוסר מרשימת אנשי הקשר לאימות.") }
        )
    }

    // An empty onDismissRequest means an outside tap does not close it. Only OK closes it, and OK
    // also clears every input field and search field.
    if (showAddSuccessDialog) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    OutlinedButton(
                        onClick = {
                            showAddSuccessDialog = false
                            searchText = ""
                            manualName = ""
                            manualPhone = ""
                            selectedSearchText = ""
                            // Only the shown tab's search field is attached; freeFocus on another throws.
                            when (selectedTabIndex) {
                                MANAGEMENT_TAB_SELECT -> availableSearchFocusRequester.freeFocus()
                                MANAGEMENT_TAB_SELECTED -> selectedSearchFocusRequester.freeFocus()
                            }
                            scope.launch {
                                availableScrollState.scrollTo(0)
                                selectedScrollState.scrollTo(0)
                                // addTrustedContact moves to the chosen tab on success, so this
                                // usually takes the trusted-only reload. The picker branch passes
                                // an empty query because searchText was just cleared.
                                if (selectedTabIndex == MANAGEMENT_TAB_SELECT) {
                                    loadAvailableContacts("")
                                } else {
                                    loadTrustedContacts()
                                }
                            }
                        }
                    ) {
                        Text("אישור")
                    }
                }
            },
            title = { Text("איש הקשר נוסף") },
            text = {
                RtlText(
                    lastAddedContactMessage.ifBlank { "איש הקשר נוסף בהצלחה לרשימת אנשי הקשר לאימות." },
                    Modifier.fillMaxWidth()
                )
            }
        )
    }

    // One dialog serves validation errors, duplicates and request failures. Callers set
    // messageTitle and messageText before raising the flag.
    if (showMessageDialog) {
        AlertDialog(
            onDismissRequest = { showMessageDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    OutlinedButton(onClick = { showMessageDialog = false }) {
                        Text("אישור")
                    }
                }
            },
            title = { RtlText(messageTitle, Modifier.fillMaxWidth()) },
            text = { RtlText(messageText, Modifier.fillMaxWidth()) }
        )
    }
}

/**
 * Matches contacts whose normalized name contains the normalized query, or whose normalized phone
 * contains the phone form of the query. Duplicate phones are then collapsed, and the first entry
 * is kept. A blank query returns every contact, deduplicated.
 */
private fun filterTrustedContactsForManagement(
    contacts: List<ProfileTrustedContactDto>,
    query: String
): List<ProfileTrustedContactDto> {
    val q = normalizeContactName(query)
    val phoneQ = normalizePhone(query)

    return contacts
        .filter { item ->
            val name = normalizeContactName(item.contact_name.orEmpty())
            val phone = normalizePhone(item.phone_number)

            // && binds tighter than ||, so the phone test applies only when phoneQ is non-blank.
            // Every string contains the empty string, so without that check a query with a blank
            // phone form would match every contact.
            q.isBlank() || name.contains(q) || phoneQ.isNotBlank() && phone.contains(phoneQ)
        }
        .distinctBy { normalizePhone(it.phone_number) }
}

private fun normalizeContactName(value: String): String {
    return value
        .replace(Regex("\\p{Cf}"), "")
        .replace(Regex("\\p{Mn}"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase()
}
