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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val repository = remember(context) { ProfileRepository(context) }

    var contactsPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    var selectedTabIndex by remember { mutableStateOf(0) }
    var addMode by remember { mutableStateOf(if (contactsPermissionGranted) ALERT_ADD_FROM_CONTACTS else ALERT_ADD_MANUAL) }
    var initialTabResolved by remember { mutableStateOf(false) }

    var searchText by remember { mutableStateOf("") }
    var selectedSearchText by remember { mutableStateOf("") }

    var availableContacts by remember { mutableStateOf<List<SelectableContactResponse>>(emptyList()) }
    var manualName by remember { mutableStateOf("") }
    var manualPhone by remember { mutableStateOf("") }
    var contactPendingDelete by remember { mutableStateOf<ImpostorAlertContactDto?>(null) }

    var localDialogVisible by remember { mutableStateOf(false) }
    var localDialogTitle by remember { mutableStateOf("") }
    var localDialogText by remember { mutableStateOf("") }

    val availableSearchFocusRequester = remember { FocusRequester() }
    val selectedSearchFocusRequester = remember { FocusRequester() }
    val availableListScrollState = rememberScrollState()
    val selectedListScrollState = rememberScrollState()

    suspend fun loadAvailableContacts(searchQuery: String) {
        // Without permission, the list is emptied and neither the server nor the device is
        // queried, even on an emulator.
        if (!contactsPermissionGranted) {
            availableContacts = emptyList()
            return
        }

        val cleanSearchQuery = searchQuery.trim()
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
        } catch (exception: Exception) {
            // A failed load shows an empty list instead of an error dialog. The cause is only
            // written to the log.
            Log.e("IMPOSTOR_ALERT_CONTACTS", "Failed to load phone contacts: ${exception.message}", exception)
            emptyList()
        }

        // Both sources go through the same cleanup and filter, so server results and device
        // results look the same.
        availableContacts = sanitizeSelectableAlertContacts(nextContacts, cleanSearchQuery)
    }

    fun showLocalMessage(title: String, text: String) {
        localDialogTitle = title
        localDialogText = text
        localDialogVisible = true
    }

    fun validateAndCreate(name: String, phone: String) {
        val cleanName = name.trim()
        val cleanPhone = normalizeAlertPhone(phone)
        // Both sides are normalized, so a stored number in international form still counts as a
        // duplicate of a local entry.
        val selectedPhones = contacts.map { normalizeAlertPhone(it.phone_number) }.toSet()

        // The checks run in this order so the user sees the first missing field before any format,
        // duplicate or limit error. The contact limit is checked last, against the list size
        // before the new contact is added.
        when {
            cleanName.isBlank() ->
                showLocalMessage("שגיאה", "יש להזין שם מלא")

            cleanPhone.isBlank() ->
                showLocalMessage("שגיאה", "יש להזין מספר טלפון")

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

            contacts.size >= maxContacts ->
                showLocalMessage(
                    "שגיאה",
                    "ניתן לבחור עד $maxContacts אנשי קשר בלבד. כדי להוסיף איש קשר חדש, יש להסיר איש קשר קיים."
                )

            else -> {
                // Any leftover server message is cleared first, so an earlier message does not
                // show up as the result of this create.
                onClearMessage()
                onCreate(cleanName, cleanPhone)
            }
        }
    }

    // This runs once when the screen enters composition. Contacts are loaded with an empty query,
    // so the list is full, not filtered by an old search.
    LaunchedEffect(Unit) {
        onClearMessage()
        onRefresh()
        if (contactsPermissionGranted) {
            loadAvailableContacts("")
        }
    }

    // The initial tab is chosen once, after the first load: the selected tab if contacts exist,
    // otherwise the add tab. Later changes do not override the user's tab choice, except that an
    // empty list forces the add tab.
    LaunchedEffect(hasLoaded, contacts.size) {
        if (hasLoaded && !initialTabResolved) {
            selectedTabIndex = if (contacts.isNotEmpty()) ALERT_TAB_SELECTED else ALERT_TAB_ADD
            addMode = if (contactsPermissionGranted) ALERT_ADD_FROM_CONTACTS else ALERT_ADD_MANUAL
            initialTabResolved = true
        }

        // The selected tab cannot stay open on an empty list. Its search text is cleared so an old
        // filter does not hide contacts added later.
        if (hasLoaded && contacts.isEmpty() && selectedTabIndex == ALERT_TAB_SELECTED) {
            selectedSearchText = ""
            selectedTabIndex = ALERT_TAB_ADD
        }
    }

    // If permission is revoked while in from-contacts mode, the screen falls back to manual entry.
    LaunchedEffect(contactsPermissionGranted) {
        if (!contactsPermissionGranted && addMode == ALERT_ADD_FROM_CONTACTS) {
            addMode = ALERT_ADD_MANUAL
        } else if (contactsPermissionGranted && addMode == ALERT_ADD_FROM_CONTACTS) {
            loadAvailableContacts(searchText)
        }
    }

    LaunchedEffect(selectedTabIndex, addMode) {
        if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS && contactsPermissionGranted) {
            loadAvailableContacts(searchText)
        }
    }

    // The permission may have been granted in the system settings while the screen was paused
    DisposableEffect(lifecycleOwner) {
        // The permission is read again on every resume, because the remembered value is only set
        // once at first composition.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                contactsPermissionGranted = ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.READ_CONTACTS
                ) == PackageManager.PERMISSION_GRANTED

                scope.launch {
                    onRefresh()
                    if (contactsPermissionGranted) {
                        // The device contacts are reloaded only when that list is on screen.
                        // Otherwise a load would run on every resume for nothing.
                        if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS) {
                            loadAvailableContacts(searchText)
                        }
                    } else {
                        // Contacts loaded earlier are dropped once permission is gone, so they are
                        // not shown without access.
                        availableContacts = emptyList()
                    }
                }
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // This set lets the content mark which available contacts are already chosen, matched by
    // normalized number.
    val selectedPhones = contacts.map { normalizeAlertPhone(it.phone_number) }.toSet()

    val filteredSelectedContacts = contacts.filter { contact ->
        alertContactMatchesQuery(contact.contact_name, contact.phone_number, selectedSearchText)
    }.distinctBy { normalizeAlertPhone(it.phone_number) }

    ProfileAreaScaffold(
        "אנשי קשר לדיווח התחזות",
        profile,
        false,
        onBack,
        onMenuClick,
        false,
        PaddingValues(0.dp)
    ) {
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Rtl
        ) {
            ImpostorAlertContactsContent(
                contacts = contacts,
                maxContacts = maxContacts,
                isLoading = isLoading,
                hasLoaded = hasLoaded,
                contactsPermissionGranted = contactsPermissionGranted,
                availableSearchFocusRequester = availableSearchFocusRequester,
                availableListScrollState = availableListScrollState,
                selectedSearchFocusRequester = selectedSearchFocusRequester,
                selectedListScrollState = selectedListScrollState,
                selectedTabIndex = selectedTabIndex,
                addMode = addMode,
                searchText = searchText,
                scope = scope,
                availableContacts = availableContacts,
                repository = repository,
                context = context,
                selectedPhones = selectedPhones,
                isSaving = isSaving,
                onClearMessage = onClearMessage,
                onCreate = onCreate,
                localDialogTitle = localDialogTitle,
                localDialogText = localDialogText,
                localDialogVisible = localDialogVisible,
                manualName = manualName,
                manualPhone = manualPhone,
                selectedSearchText = selectedSearchText,
                filteredSelectedContacts = filteredSelectedContacts,
                contactPendingRemoval = contactPendingDelete,
                onContactPendingRemovalChange = { contactPendingDelete = it }
            )
        }
    }

    val contactToRemove = contactPendingDelete
    if (contactToRemove != null) {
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

    if (!message.isNullOrBlank()) {
        AlertDialog(
            onDismissRequest = {},
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center
                ) {
                    // Clearing both searches and scrolling to the top lets the updated lists
                    // appear from the start after the message is confirmed.
                    OutlinedButton(
                        onClick = {
                            onClearMessage()
                            searchText = ""
                            selectedSearchText = ""
                            scope.launch {
                                availableListScrollState.scrollTo(0)
                                selectedListScrollState.scrollTo(0)
                                if (selectedTabIndex == ALERT_TAB_ADD && addMode == ALERT_ADD_FROM_CONTACTS && contactsPermissionGranted) {
                                    // searchText was just set to empty above, so this reloads the
                                    // full list.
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

@Composable
private fun ImpostorAlertContactsContent(
    contacts: List<ImpostorAlertContactDto>,
    maxContacts: Int,
    isLoading: Boolean,
    hasLoaded: Boolean,
    contactsPermissionGranted: Boolean,
    availableSearchFocusRequester: FocusRequester,
    availableListScrollState: ScrollState,
    selectedSearchFocusRequester: FocusRequester,
    selectedListScrollState: ScrollState,
    selectedTabIndex: Int,
    addMode: Int,
    searchText: String,
    scope: CoroutineScope,
    availableContacts: List<SelectableContactResponse>,
    repository: ProfileRepository,
    context: Context,
    selectedPhones: Set<String>,
    isSaving: Boolean,
    onClearMessage: () -> Unit,
    onCreate: (String, String) -> Unit,
    localDialogTitle: String,
    localDialogText: String,
    localDialogVisible: Boolean,
    manualName: String,
    manualPhone: String,
    selectedSearchText: String,
    filteredSelectedContacts: List<ImpostorAlertContactDto>,
    contactPendingRemoval: ImpostorAlertContactDto?,
    onContactPendingRemovalChange: (ImpostorAlertContactDto?) -> Unit
) {
    TODO("Not yet implemented")
}

private val AlertSelectedContactsTabGreen = Color(0xFF2E7D32)
private val AlertAddButtonGreen = Color(0xFF4CAF50)
private val AlertRemoveButtonOrange = Color(0xFFFF9800)

private const val ALERT_TAB_ADD = 0
private const val ALERT_TAB_SELECTED = 1
private const val ALERT_ADD_FROM_CONTACTS = 0
private const val ALERT_ADD_MANUAL = 1

private fun sanitizeSelectableAlertContacts(
    contacts: List<SelectableContactResponse>,
    query: String
): List<SelectableContactResponse> {
    // The same query is read both as a phone fragment and as a name fragment. A contact is kept if
    // either one matches.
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

private fun alertContactMatchesQuery(name: String, phone: String, query: String): Boolean {
    val normalizedPhoneQuery = normalizeAlertPhone(query)
    val normalizedNameQuery = normalizeAlertContactName(query)

    // This rule must stay the same as in sanitizeSelectableAlertContacts and
    // readPhoneContactsForAlerts, or search will filter the two lists differently.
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
private fun normalizeAlertPhone(phone: String): String {
    val digits = phone.filter { it.isDigit() }

    return when {
        // An international number such as 972501234567 (12 digits) becomes 0501234567. The length
        // check keeps short digit runs that merely start with 972 unchanged.
        digits.startsWith("972") && digits.length >= 11 -> "0" + digits.removePrefix("972")
        // A nine-digit mobile number written without its leading zero, such as 501234567, becomes
        // 0501234567. Any other length starting with 5 is returned as bare digits.
        digits.startsWith("5") && digits.length == 9 -> "0$digits"
        digits.startsWith("0") -> digits
        else -> digits
    }
}

private fun isMobileAlertPhone(phone: String): Boolean {
    // The input is normalized again here, so callers may pass raw or already normalized text. Only
    // ten digits starting with 05 pass, so 0501234567 matches and 021234567 does not.
    return Regex("05\\d{8}").matches(normalizeAlertPhone(phone))
}

private fun isEmulatorForAlertContacts(): Boolean {
    // This is a heuristic based on build properties. A real device whose values contain any of
    // these substrings would also use the server list.
    return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
            Build.MODEL.contains("Emulator", ignoreCase = true) ||
            Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
            Build.BRAND.contains("generic", ignoreCase = true) ||
            Build.DEVICE.contains("generic", ignoreCase = true) ||
            Build.PRODUCT.contains("sdk", ignoreCase = true)
}

private fun readPhoneContactsForAlerts(
    context: Context,
    query: String
): List<SelectableContactResponse> {
    // The permission is checked again here because it can be revoked between the caller's check
    // and this background read.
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

    val cursor = context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        "display_name ASC"
    )

    cursor?.use { rows ->
        val contactIdIndex = rows.getColumnIndex("contact_id")
        val rawContactIdIndex = rows.getColumnIndex("raw_contact_id")
        val displayNameIndex = rows.getColumnIndex("display_name")
        val primaryNameIndex = rows.getColumnIndex("display_name")
        val numberIndex = rows.getColumnIndex("data1")
        val normalizedNumberIndex = rows.getColumnIndex("data4")

        while (rows.moveToNext()) {
            // A missing column gives "0", so the id is still built but may not be unique.
            // Uniqueness among the results comes from deduplicating by phone number.
            val contactId = if (contactIdIndex >= 0) rows.getLong(contactIdIndex).toString() else "0"
            val rawContactId = if (rawContactIdIndex >= 0) rows.getLong(rawContactIdIndex).toString() else contactId

            val displayName = if (displayNameIndex >= 0) rows.getString(displayNameIndex) ?: "" else ""
            val primaryName = if (primaryNameIndex >= 0) rows.getString(primaryNameIndex) ?: "" else ""
            // Both names come from the same column, so this fallback is usually empty. Rows with a
            // blank name are skipped below.
            val name = displayName.ifBlank { primaryName }.trim()

            val number = if (numberIndex >= 0) rows.getString(numberIndex) ?: "" else ""
            val normalizedNumber = if (normalizedNumberIndex >= 0) rows.getString(normalizedNumberIndex) ?: "" else ""
            // The raw number is preferred, with the other column used only when it is blank.
            // Either way the result goes through the same normalization.
            val phone = normalizeAlertPhone(number.ifBlank { normalizedNumber })

            if (name.isBlank() || phone.isBlank()) {
                continue
            }

            val matchesQuery = normalizedNameQuery.isBlank() ||
                    normalizeAlertContactName(name).contains(normalizedNameQuery) ||
                    (normalizedPhoneQuery.isNotBlank() && phone.contains(normalizedPhoneQuery))
            if (!matchesQuery) {
                continue
            }

            // The id joins contact, raw contact and phone, so one person with several numbers
            // produces several distinct entries.
            result.add(SelectableContactResponse("${contactId}_${rawContactId}_$phone", name, phone))
        }
    }

    // Rows come back ordered by display name, but they are sorted again by normalized name so the
    // order matches the server results.
    return result
        .distinctBy { normalizeAlertPhone(it.phone_number) }
        .sortedBy { normalizeAlertContactName(it.contact_name) }
}
