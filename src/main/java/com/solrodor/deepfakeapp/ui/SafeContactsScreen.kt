/*
 * Builds the trusted-contacts step of the public flow as a three-tab Compose screen. The user
 * picks contacts from the device address book (or from a server search on an emulator), types them
 * in by hand, or reviews the current picks. Every path checks the number with normalizePhone and
 * isMobilePhone, and rejects phones already picked or already saved, before adding to the
 * in-memory safeContacts list. The continue button hands that list to
 * saveSelectedContactsAndContinue. A successful save records the phones, sets
 * contactsSavedToServer to lock further edits, and calls onSuccess. Shared flags drive four
 * AlertDialogs outside the main layout: landline notice, number fix, empty-save confirmation and
 * generic message.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.network.AddTrustedContactsRequest
import com.solrodor.deepfakeapp.network.ProfileTrustedContactDto
import com.solrodor.deepfakeapp.network.SelectableContactResponse
import com.solrodor.deepfakeapp.network.TrustedContactItem
import com.solrodor.deepfakeapp.profile.ProfileRepository
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.ui.components.RtlText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale

/**
 * Content colour of the third tab, at full strength when selected and at 72% alpha otherwise.
 */
private val SelectedContactsTabGreen = Color(0xFF2E7D32)
/**
 * The three tab constants match the order of the Tab entries in the TabRow, so they double as
 * TabRow indices; only the first two are valid values for addMode.
 */
private const val CONTACTS_TAB_SELECT = 0
private const val CONTACTS_TAB_MANUAL = 1
private const val CONTACTS_TAB_SELECTED = 2

@Composable
fun SafeContactsScreen(
    onSuccess: () -> Unit,
    onBack: () -> Unit
) {
    // The tab whose content is drawn in the lower card.
    var selectedTabIndex by remember { mutableStateOf(CONTACTS_TAB_SELECT) }
    // The last "add" tab used (select or manual), so leaving an emptied selected tab returns the
    // user to where they were adding from.
    var addMode by remember { mutableStateOf(CONTACTS_TAB_SELECT) }

    // Text of the available-contacts search field; refreshContacts compares its query with this
    // value to drop results of older searches.
    var searchText by remember { mutableStateOf("") }
    // Filter for the selected-contacts tab only; it never triggers a reload.
    var selectedSearchText by remember { mutableStateOf("") }
    // Candidates from the last accepted search, already trimmed and phone-normalized; an entry is
    // dropped here as soon as it is added to safeContacts.
    var results by remember { mutableStateOf<List<SelectableContactResponse>>(emptyList()) }
    // The current picks, in the order added, each holding a trimmed name and a normalized phone;
    // this is what a save sends.
    var safeContacts by remember { mutableStateOf<List<SelectableContactResponse>>(emptyList()) }

    // Normalized phones accepted by the server in an earlier save from this screen; they are
    // skipped on later saves and cannot be added again.
    var alreadySavedPhones by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Contacts returned by the add request, keyed by normalized phone so a lookup by a locally
    // normalized number finds them.
    var savedContactStatuses by remember {
        mutableStateOf<Map<String, ProfileTrustedContactDto>>(emptyMap())
    }
    // Becomes true only after a successful add request; from then on the add, remove and edit
    // handlers return early.
    var contactsSavedToServer by remember { mutableStateOf(false) }

    var manualName by remember { mutableStateOf("") }
    var manualPhone by remember { mutableStateOf("") }
    // Set when continue is tapped with nothing selected; opens the confirmation dialog instead of
    // saving.
    var showEmptySaveDialog by remember { mutableStateOf(false) }
    // True while the save coroutine runs; it disables continue, remove buttons and dialog buttons
    // and blocks a second save.
    var isSaving by remember { mutableStateOf(false) }
    var savingPhone by remember { mutableStateOf<String?>(null) }

    var showMessageDialog by remember { mutableStateOf(false) }
    var messageTitle by remember { mutableStateOf("") }
    var messageText by remember { mutableStateOf("") }
    var lastAddedContactMessage by remember { mutableStateOf("") }
    // The landline notice and the fix dialog are shown one after the other; contactToFix carries
    // the tapped contact between them, and fixedName and fixedPhone back the fix dialog's fields.
    var showLandlineInfoDialog by remember { mutableStateOf(false) }
    var showFixDialog by remember { mutableStateOf(false) }
    var contactToFix by remember { mutableStateOf<SelectableContactResponse?>(null) }
    var fixedName by remember { mutableStateOf("") }
    var fixedPhone by remember { mutableStateOf("") }

    // Coroutines launched here are tied to this composable and are cancelled when it leaves the
    // composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Rebuilt only when the Context changes; it serves the emulator search path.
    val repository = remember(context) { ProfileRepository(context) }
    // Each search field has its own focus requester and each list its own scroll state, so
    // switching tabs keeps the other list's position.
    val availableSearchFocusRequester = remember { FocusRequester() }
    val selectedSearchFocusRequester = remember { FocusRequester() }
    val availableScrollState = rememberScrollState()
    val selectedScrollState = rememberScrollState()

    // Seeded from the current grant on first composition; the launcher callback and the first
    // LaunchedEffect keep it current afterwards.
    var contactsPermissionGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                context,
                android.Manifest.permission.READ_CONTACTS
            ) == PackageManager.PERMISSION_GRANTED
        )
    }

    // Loads candidates for a query off the main thread, then normalizes, filters, dedups and ranks
    // them into results. Several calls can be in flight at once, one per keystroke.
    suspend fun refreshContacts(query: String) {
        try {
            // Without READ_CONTACTS the list is emptied and neither source is queried, the
            // emulator server search included.
            if (!contactsPermissionGranted) {
                results = emptyList()
                return
            }

            Log.d(
                "FLOW_DEBUG",
                "CALLING CONTACT SOURCE. isEmulator=${isEmulator()}"
            )

            // On an emulator the contacts come from the server search instead of the device address book.
            val apiResult = withContext(Dispatchers.IO) {
                // Runs on Dispatchers.IO; the device read is a content-provider query and the
                // other branch is a network call.
                if (!isEmulator()) {
                    readPhoneContacts(context = context, query = query)
                } else {
                    repository.searchPublicSelectableContacts(query)
                }
            }
            // A search whose query no longer matches the field text is dropped.
            if (query != searchText) return

            // Only the trimmed query is used for prefix ranking; the filtering inside
            // sanitizeSelectableContacts normalizes the query on its own.
            val cleanQuery = query.trim()
            // Prefix matches come first, then names in plain string order. Example: query "da"
            // with "Adam" and "Dana" gives Dana (starts with "da", true sorts first) then Adam.
            results = sanitizeSelectableContacts(apiResult, query).sortedWith(
                compareByDescending<SelectableContactResponse> {
                    cleanQuery.isNotBlank() && it.contact_name.startsWith(cleanQuery, ignoreCase = true)
                }.thenBy { it.contact_name }
            )
        } catch (e: Exception) {
            // A failed search is only logged; results keeps whatever the previous successful
            // search produced.
            Log.e("SAFE_CONTACTS_DEBUG", "SEARCH ERROR FULL", e)
        }
    }

    // All error reporting on this screen goes through this one dialog; a later call replaces the
    // title and text of one still open.
    fun showMessage(title: String, message: String) {
        messageTitle = title
        messageText = message
        showMessageDialog = true
    }

    // Validates one listed contact and moves it into safeContacts. Returns true only when it was
    // added, so the caller knows whether to clear the search and reload.
    fun addContactToSelected(contact: SelectableContactResponse): Boolean {
        if (contactsSavedToServer) return false

        // Both duplicate checks compare normalized phones, so "+972-54-123-4567" and "054 1234567"
        // count as the same number.
        val normalizedPhone = normalizePhone(contact.phone_number)
        val cleanName = contact.contact_name.trim()

        if (cleanName.isBlank()) {
            showMessage("שגיאה", "לא ניתן להוסיף איש קשר ללא שם")
            return false
        }

        if (!isMobilePhone(normalizedPhone)) {
            showMessage("שגיאה", "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות")
            return false
        }

        // Phones saved in an earlier request are rejected before the in-memory list is checked;
        // both cases show the same message.
        if (normalizedPhone in alreadySavedPhones) {
            showMessage("שגיאה", "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות.")
            return false
        }

        if (safeContacts.any { normalizePhone(it.phone_number) == normalizedPhone }) {
            showMessage("שגיאה", "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות.")
            return false
        }

        // The stored copy keeps the source id but holds the trimmed name and normalized phone, so
        // later comparisons need no extra cleaning.
        val cleanContact = contact.copy(
            contact_name = cleanName,
            phone_number = normalizedPhone
        )
        safeContacts = safeContacts + cleanContact
        // Removing the number from results takes it out of the list until the next refresh.
        results = results.filter {
            normalizePhone(it.phone_number) != normalizedPhone
        }
        return true
    }

    // Takes a contact out of the picks by phone and, when it fits the current search, puts it back
    // into the candidates. Does nothing once the list is locked.
    fun removeContactFromSelected(contact: SelectableContactResponse) {
        if (contactsSavedToServer) return

        val normalizedPhone = normalizePhone(contact.phone_number)
        // Matching by normalized phone removes every entry with that number, not only the instance
        // tapped.
        safeContacts = safeContacts.filter { normalizePhone(it.phone_number) != normalizedPhone }

        // A number that is already saved on the server is not offered again.
        if (normalizedPhone !in alreadySavedPhones) {
            val cleanContact = contact.copy(
                contact_name = contact.contact_name.trim(),
                phone_number = normalizedPhone
            )
            // The contact returns to results only if it fits the text in the search field;
            // otherwise it reappears on the next refresh that matches it.
            if (contactMatchesQuery(cleanContact, searchText)) {
                // Running the combined list through sanitizeSelectableContacts dedups by phone and
                // reapplies the query. The filterNot then drops anything still picked. The
                // returned contact goes to the end, not into sorted order.
                results = sanitizeSelectableContacts(results + cleanContact, searchText)
                    .filterNot { candidate ->
                        safeContacts.any { normalizePhone(it.phone_number) == normalizePhone(candidate.phone_number) }
                    }
            }
        }
    }

    // Sends the new picks to the server and moves on. allowEmpty is true only from the "continue
    // without contacts" button.
    fun saveSelectedContactsAndContinue(allowEmpty: Boolean) {
        // Ignores taps while a save runs.
        if (isSaving) return
        // An empty selection asks for confirmation first; the confirm button calls back in with
        // allowEmpty set.
        if (safeContacts.isEmpty() && !allowEmpty) {
            showEmptySaveDialog = true
            return
        }

        scope.launch {
            // The flag is set inside the coroutine and cleared in finally, so every exit path
            // re-enables the controls.
            isSaving = true

            try {
                // Both values go to whichever request is made below.
                val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(context.applicationContext)
                val trustedToken = AuthRepository.getTrustedDeviceToken(context.applicationContext)

                // Re-cleans the picks before sending: trims and normalizes, drops blank names,
                // non-mobile numbers and already saved phones, then keeps the first entry per
                // phone.
                val cleanSelected = safeContacts
                    .map {
                        it.copy(
                            contact_name = it.contact_name.trim(),
                            phone_number = normalizePhone(it.phone_number)
                        )
                    }
                    .filter { it.contact_name.isNotBlank() }
                    .filter { isMobilePhone(it.phone_number) }
                    .filter { it.phone_number !in alreadySavedPhones }
                    .distinctBy { it.phone_number }

                // With nothing new to send (empty selection, or everything already saved) the
                // screen asks for the trusted-contacts list instead of posting, and continues only
                // if that call succeeds.
                if (cleanSelected.isEmpty()) {
                    val response = withContext(Dispatchers.IO) {
                        fetchTrustedContactsResponse(
                            context,
                            deviceId,
                            trustedToken
                        )
                    }
                    if (response.isSuccessful) onSuccess()
                    else showMessage("שגיאה", "המעבר לשלב הבא נכשל")
                    return@launch
                }

                // Each item is trimmed and normalized again; the values are already clean here, so
                // this leaves them unchanged.
                val request = AddTrustedContactsRequest(
                    device_id = deviceId,
                    contacts = cleanSelected.map {
                        TrustedContactItem(
                            contact_name = it.contact_name.trim(),
                            phone_number = normalizePhone(it.phone_number)
                        )
                    }
                )

                // The network call runs on IO; the state updates below run back on the coroutine's
                // own dispatcher.
                val response = withContext(Dispatchers.IO) {
                    requestAddTrustedContacts(
                        context,
                        request,
                        trustedToken
                    )
                }

                // On success the sent phones join alreadySavedPhones and the screen locks before
                // onSuccess is called.
                if (response.isSuccessful) {
                    val serverContacts = response.body()?.contacts.orEmpty()
                    // associateBy keeps the last server entry for each normalized phone if the
                    // body repeats a number.
                    savedContactStatuses = serverContacts.associateBy { normalizePhone(it.phone_number) }
                    alreadySavedPhones = alreadySavedPhones + cleanSelected.map { it.phone_number }
                    contactsSavedToServer = true
                    onSuccess()
                } else {
                    // The error body is read as text once, logged, and matched for a duplicate
                    // hint.
                    val errorText = response.errorBody()?.string()
                    Log.e("DEBUG_CONTACTS", "ERROR_BODY: $errorText")
                    // A body containing "duplicate" or "already" in any letter case gives the
                    // duplicate-number message; any other body, or none, gives the generic
                    // failure.
                    val userMessage = when {
                        errorText?.contains("DUPLICATE", ignoreCase = true) == true ||
                            errorText?.contains("ALREADY", ignoreCase = true) == true -> {
                            "אחד ממספרי הטלפון כבר נוסף לרשימת אנשי הקשר לאימות."
                        }
                        else -> "שמירת אנשי הקשר נכשלה"
                    }
                    showMessage("שגיאה", userMessage)
                }
            } catch (e: Exception) {
                // Any exception, from the id or token lookup, the request or reading the body,
                // shows the connection error message.
                Log.e("SAVE_DEBUG", "ERROR: ${e.message}", e)
                showMessage("שגיאה", "שגיאת תקשורת עם השרת")
            } finally {
                // Runs on every path: success, HTTP failure, exception and the early return for an
                // empty selection.
                isSaving = false
                savingPhone = null
            }
        }
    }

    // READ_CONTACTS is asked for through the Android permission dialog; a grant opens the contact list.
    val contactsPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        contactsPermissionGranted = granted
        // A grant reopens the select tab and reloads the full list with an empty query; a denial
        // only updates the flag, and the next LaunchedEffect reacts to it.
        if (granted) {
            addMode = CONTACTS_TAB_SELECT
            selectedTabIndex = CONTACTS_TAB_SELECT
            scope.launch { refreshContacts("") }
        }
    }

    // Runs once on first composition. It re-reads the grant, moves to the manual tab and asks for
    // the permission when missing, then loads the initial list.
    LaunchedEffect(Unit) {
        contactsPermissionGranted = ContextCompat.checkSelfPermission(
            context,
            android.Manifest.permission.READ_CONTACTS
        ) == PackageManager.PERMISSION_GRANTED

        if (!contactsPermissionGranted) {
            addMode = CONTACTS_TAB_MANUAL
            selectedTabIndex = CONTACTS_TAB_MANUAL
            // The request is asked for at most once from here; a later grant arrives through the
            // launcher callback.
            contactsPermissionLauncher.launch(android.Manifest.permission.READ_CONTACTS)
        } else {
            addMode = CONTACTS_TAB_SELECT
        }
        // Runs in both branches; without permission it only clears results.
        refreshContacts("")
    }

    // When permission is known to be missing while the select tab is the add mode, the screen
    // switches to manual entry. It leaves the tab alone if the selected tab is on screen.
    LaunchedEffect(contactsPermissionGranted) {
        if (!contactsPermissionGranted && addMode == CONTACTS_TAB_SELECT) {
            addMode = CONTACTS_TAB_MANUAL
            if (selectedTabIndex != CONTACTS_TAB_SELECTED) {
                selectedTabIndex = CONTACTS_TAB_MANUAL
            }
        }
    }

    // Recomputed on every composition from results. It drops blank entries and repeats by phone,
    // but keeps picked numbers, which are drawn disabled.
    val filteredAvailableContacts = results
        .filter { it.contact_name.trim().isNotBlank() && it.phone_number.isNotBlank() }
        .distinctBy { normalizePhone(it.phone_number) }
    // Recomputed on every composition from safeContacts and the selected-tab search text.
    val filteredSelectedContacts = filterSelectedContacts(safeContacts, selectedSearchText)
    val hasSelectedContacts = safeContacts.isNotEmpty()
    // Leaves the selected tab when it has nothing to show, for example after removing the last
    // pick, and clears its search text first.
    LaunchedEffect(hasSelectedContacts, selectedTabIndex, contactsPermissionGranted) {
        if (!hasSelectedContacts && selectedTabIndex == CONTACTS_TAB_SELECTED) {
            selectedSearchText = ""
            selectedTabIndex = addMode
        }
    }

    // The fourth argument is false while a save runs.
    PublicFlowScaffold(
        "אנשי קשר לאימות",
        "חזרה",
        onBack,
        !isSaving,
        PaddingValues(0.dp)
    ) {
        // Forces right-to-left layout for the whole content, so rows place their first child on
        // the right.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            val contactsCardShape = RoundedCornerShape(30.dp)
            // Choosing the selected tab does not change addMode, so addMode still names the last
            // add tab.
            val onTabSelect: (Int) -> Unit = { index ->
                selectedTabIndex = index
                if (index == CONTACTS_TAB_SELECT || index == CONTACTS_TAB_MANUAL) {
                    addMode = index
                }
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = contactsCardShape,
                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.92f)),
                    border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.45f))
                ) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        RtlText(
                            "כאן אתם יכולים לבחור את מי תרצו שנאמת איתו באופן אוטומטי כשאתם נתקלים בתוכן חשוד.",
                            Modifier.fillMaxWidth()
                        )
                        RtlText(
                            "בתהליך האימות תקבלו שיחה קצרה, פעם אחת בלבד, מספר הטלפון שלנו.",
                            Modifier.fillMaxWidth()
                        )
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // The fixed 420dp height bounds the tabs and lists; the weighted Box below takes
                // the space left, so long lists scroll inside the card.
                Card(
                    modifier = Modifier.fillMaxWidth().height(420.dp),
                    shape = contactsCardShape,
                    colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.92f)),
                    border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.45f))
                ) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        TabRow(
                            selectedTabIndex = selectedTabIndex,
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Tab(
                                selected = selectedTabIndex == CONTACTS_TAB_SELECT,
                                onClick = { onTabSelect(CONTACTS_TAB_SELECT) },
                                text = {
                                    RtlText("לבחור מאנשי הקשר", Modifier.fillMaxWidth())
                                }
                            )
                            Tab(
                                selected = selectedTabIndex == CONTACTS_TAB_MANUAL,
                                onClick = { onTabSelect(CONTACTS_TAB_MANUAL) },
                                text = {
                                    RtlText("אנשי קשר ידניים", Modifier.fillMaxWidth())
                                }
                            )
                            // Disabled while nothing is selected, so the tab can only be opened
                            // once there are picks.
                            Tab(
                                selected = selectedTabIndex == CONTACTS_TAB_SELECTED,
                                onClick = { onTabSelect(CONTACTS_TAB_SELECTED) },
                                enabled = hasSelectedContacts,
                                selectedContentColor = SelectedContactsTabGreen,
                                unselectedContentColor = SelectedContactsTabGreen.copy(alpha = 0.72f),
                                text = {
                                    RtlText("נוכחיים", Modifier.fillMaxWidth())
                                }
                            )
                        }

                        Spacer(modifier = Modifier.height(14.dp))

                        // weight(1f) gives this Box the card height left after the TabRow and
                        // spacer.
                        Box(
                            modifier = Modifier.fillMaxWidth().weight(1f),
                            contentAlignment = Alignment.Center
                        ) {
                            // Chooses the manual form, the selected list, or (for the select tab
                            // and any other index) the address-book search.
                            if (selectedTabIndex == CONTACTS_TAB_MANUAL) {
                                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Edits are ignored once the list is locked.
                                    OutlinedTextField(
                                        value = manualName,
                                        onValueChange = {
                                            if (!contactsSavedToServer) manualName = it
                                        },
                                        label = { Text("שם איש קשר") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    // Input is stored as normalized digits. Pasting "+972
                                    // 54-123-4567" stores "0541234567", and a 9-digit "541234567"
                                    // becomes "0541234567".
                                    OutlinedTextField(
                                        value = manualPhone,
                                        onValueChange = {
                                            if (!contactsSavedToServer) manualPhone = normalizePhone(it).filter(Char::isDigit)
                                        },
                                        label = { Text("מספר טלפון (חייב להיות נייד, 05XXXXXXXX – 10 ספרות)") },
                                        modifier = Modifier.fillMaxWidth(),
                                        singleLine = true,
                                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone)
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))
                                    OutlinedButton(
                                        onClick = {
                                            if (!contactsSavedToServer) {
                                                // The button is enabled only under the same check,
                                                // but the click re-validates because the state may
                                                // change between composition and the tap.
                                                if (isMobilePhone(manualPhone) && manualName.isNotBlank()) {
                                                    val cleanName = manualName.trim()
                                                    val cleanPhone = normalizePhone(manualPhone)

                                                    // A number already picked or already saved is
                                                    // refused with the duplicate message.
                                                    val alreadyInSelected = safeContacts.any {
                                                        normalizePhone(it.phone_number) == cleanPhone
                                                    }

                                                    val alreadyExistsOrSaved =
                                                        cleanPhone in alreadySavedPhones || alreadyInSelected

                                                    if (alreadyExistsOrSaved) {
                                                        showMessage(
                                                            "שגיאה",
                                                            "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות."
                                                        )
                                                    } else {
                                                        // Manual entries use the trimmed name as their id.
                                                        safeContacts = safeContacts + SelectableContactResponse(
                                                            id = cleanName,
                                                            contact_name = cleanName,
                                                            phone_number = cleanPhone
                                                        )
                                                        manualName = ""
                                                        manualPhone = ""
                                                        // After adding, both fields are cleared and the user
                                                        // is taken to the selected list to see the new pick.
                                                        selectedTabIndex = CONTACTS_TAB_SELECTED
                                                    }
                                                } else {
                                                    showMessage("שגיאה", "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות")
                                                }
                                            }
                                        },
                                        enabled = !contactsSavedToServer && isMobilePhone(manualPhone) && manualName.isNotBlank(),
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        RtlText("הוספה לרשימת הנבחרים", Modifier.fillMaxWidth())
                                    }
                                    Spacer(modifier = Modifier.height(10.dp))
                                    RtlText("המספר שתוסיפו חייב להיות נייד.", Modifier.fillMaxWidth())
                                    // Takes the leftover height so the form stays at the top of
                                    // the Box.
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            } else if (selectedTabIndex == CONTACTS_TAB_SELECTED) {
                                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // This search filters only the picks, by name or by digits.
                                    OutlinedTextField(
                                        value = selectedSearchText,
                                        onValueChange = { selectedSearchText = it },
                                        label = { Text("חיפוש ברשימת הנבחרים") },
                                        modifier = Modifier.fillMaxWidth().focusRequester(selectedSearchFocusRequester),
                                        singleLine = true
                                    )

                                    Spacer(modifier = Modifier.height(12.dp))

                                    // Shown both when nothing is selected and when the search
                                    // matches no pick.
                                    if (filteredSelectedContacts.isEmpty()) {
                                        RtlText("עדיין לא נבחרו אנשי קשר.", Modifier.fillMaxWidth())
                                    } else {
                                        // weight(1f) bounds the list's height so verticalScroll
                                        // has a finite area to scroll within.
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .weight(1f)
                                                .verticalScroll(selectedScrollState),
                                            verticalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            filteredSelectedContacts.forEach { contact ->
                                                Card(
                                                    modifier = Modifier.fillMaxWidth(),
                                                    shape = RoundedCornerShape(16.dp),
                                                    colors = CardDefaults.cardColors(containerColor = Color.White),
                                                    border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.25f))
                                                ) {
                                                    // Name and button each take half of the row's width.
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        RtlText(contact.contact_name.trim(), Modifier.weight(1f))

                                                        // Removal is blocked while a save runs;
                                                        // removeContactFromSelected also ignores it once the
                                                        // list is locked.
                                                        TextButton(
                                                            onClick = { removeContactFromSelected(contact) },
                                                            enabled = !isSaving,
                                                            modifier = Modifier.weight(1f)
                                                        ) {
                                                            RtlText("הסרה מהנבחרים", Modifier.fillMaxWidth())
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            } else {
                                Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                                    // Each keystroke starts a new refresh; results from older
                                    // keystrokes are discarded by the query check in
                                    // refreshContacts.
                                    OutlinedTextField(
                                        value = searchText,
                                        onValueChange = { value: String ->
                                            searchText = value
                                            scope.launch { refreshContacts(value) }
                                        },
                                        label = { Text("חיפוש איש קשר") },
                                        modifier = Modifier.fillMaxWidth().focusRequester(availableSearchFocusRequester),
                                        singleLine = true
                                    )
                                    Spacer(modifier = Modifier.height(12.dp))

                                    if (filteredAvailableContacts.isEmpty()) {
                                        RtlText("לא נמצאו אנשי קשר תואמים.", Modifier.fillMaxWidth())
                                    } else {
                                        Column(
                                            modifier = Modifier
                                                .fillMaxWidth()
                                                .weight(1f)
                                                .verticalScroll(availableScrollState),
                                            verticalArrangement = Arrangement.spacedBy(8.dp)
                                        ) {
                                            // Picked and saved numbers stay in the list but their
                                            // add button is disabled.
                                            filteredAvailableContacts.forEach { contact ->
                                                val normalizedPhone = normalizePhone(contact.phone_number)
                                                val isAlreadySelected = safeContacts.any {
                                                    normalizePhone(it.phone_number) == normalizedPhone
                                                }
                                                val isAlreadySaved = normalizedPhone in alreadySavedPhones
                                                val disabledPhone = isAlreadySelected || isAlreadySaved

                                                Card(
                                                    modifier = Modifier.fillMaxWidth(),
                                                    shape = RoundedCornerShape(16.dp),
                                                    colors = CardDefaults.cardColors(containerColor = Color.White),
                                                    border = BorderStroke(1.dp, Color.Gray.copy(alpha = 0.25f))
                                                ) {
                                                    Row(
                                                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                                                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                                                        verticalAlignment = Alignment.CenterVertically
                                                    ) {
                                                        RtlText(contact.contact_name.trim(), Modifier.weight(1f))

                                                        TextButton(
                                                            onClick = {
                                                                if (!isMobilePhone(contact.phone_number)) {
                                                                    contactToFix = contact
                                                                    fixedName = contact.contact_name.trim()
                                                                    fixedPhone = ""
                                                                    showLandlineInfoDialog = true
                                                                } else if (addContactToSelected(contact)) {
                                                                    searchText = ""
                                                                    scope.launch { refreshContacts("") }
                                                                }
                                                            },
                                                            enabled = !disabledPhone && !contactsSavedToServer,
                                                            modifier = Modifier.weight(1f)
                                                        ) {
                                                            RtlText("הוספה לרשימת הנבחרים", Modifier.fillMaxWidth())
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    Spacer(modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }

                Spacer(modifier = Modifier.height(18.dp))

                // Always calls with allowEmpty false, so an empty selection goes through the
                // confirmation dialog.
                OutlinedButton(
                    onClick = { saveSelectedContactsAndContinue(false) },
                    enabled = !isSaving,
                    modifier = Modifier.fillMaxWidth()
                ) {
                    RtlText("המשך", Modifier.fillMaxWidth())
                }
            }
        }
    }

    // First step for a non-mobile contact: "no" drops the pending contact, "yes" opens the fix
    // dialog with the same contactToFix.
    if (showLandlineInfoDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) showLandlineInfoDialog = false
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Clears every piece of fix state so a later fix starts fresh.
                    OutlinedButton(
                        onClick = {
                            contactToFix = null
                            fixedName = ""
                            fixedPhone = ""
                            showLandlineInfoDialog = false
                        },
                        enabled = !isSaving
                    ) {
                        Text(text = "לא, לחזור", fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // contactToFix and fixedName are kept for the fix dialog.
                    OutlinedButton(
                        onClick = {
                            showFixDialog = true
                            showLandlineInfoDialog = false
                        },
                        enabled = !isSaving
                    ) {
                        Text(text = "כן, לתקן", fontWeight = FontWeight.ExtraBold)
                    }
                }
            },
            title = { Text("החיוג למספר הנבחר לאימות אנשי קשר אפשרי רק למספרי נייד") },
            text = {
            },
            dismissButton = {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.End
                ) {
                    RtlText(
                        "האם להגיע את מספר הנייד? ",
                        Modifier.fillMaxWidth()
                    )
                    Spacer(modifier = Modifier.height(8.dp))
                    RtlText(
                        "ניתן להדביק את המספר בשדה שנפתח.",
                        Modifier.fillMaxWidth()
                    )
                }
            }
        )
    }

    // Lets the user replace a non-mobile number with a mobile one (and edit the name) before
    // adding the contact.
    if (showFixDialog) {
        AlertDialog(
            onDismissRequest = {
                if (!isSaving) showFixDialog = false
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = { showFixDialog = false },
                        enabled = !isSaving
                    ) {
                        Text(text = "ביטול", fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // Applies the same name, mobile and duplicate checks as the other add paths,
                    // then appends the corrected contact.
                    OutlinedButton(
                        onClick = {
                            val cleanName = fixedName.trim()
                            val cleanPhone = normalizePhone(fixedPhone)
                            if (cleanName.isBlank() || !isMobilePhone(cleanPhone)) {
                                showMessage("שגיאה", "מספר הטלפון חייב להתחיל ב־05 ולהכיל בדיוק 10 ספרות")
                            } else if (cleanPhone in alreadySavedPhones ||
                                safeContacts.any { normalizePhone(it.phone_number) == cleanPhone }
                            ) {
                                showMessage("שגיאה", "מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות.")
                            } else if (!contactsSavedToServer) {
                                // A copy of the tapped contact keeps its original id; with no
                                // pending contact a new one uses the name as id.
                                val fixedContact = contactToFix?.copy(
                                    contact_name = cleanName,
                                    phone_number = cleanPhone
                                ) ?: SelectableContactResponse(
                                    id = cleanName,
                                    contact_name = cleanName,
                                    phone_number = cleanPhone
                                )
                                safeContacts = safeContacts + fixedContact
                                contactToFix = null
                                showFixDialog = false
                                searchText = ""
                                // Scrolls the available list back to the top and reloads it with
                                // an empty query, matching the cleared search field.
                                scope.launch {
                                    availableScrollState.scrollTo(0)
                                    refreshContacts("")
                                }
                            }
                        },
                        enabled = !isSaving
                    ) {
                        Text(
                            text = "להמשיך לאימות",
                            fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
            },
            title = { Text("עדכון שם ומספר נייד") },
            text = {
                Column {
                    OutlinedTextField(
                        value = fixedName,
                        onValueChange = {
                            fixedName = it
                        },
                        label = { Text("שם איש קשר") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        textStyle = TextStyle(
                            textAlign = TextAlign.Right,
                            textDirection = TextDirection.Content
                        )
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                    // Same digit handling as the manual phone field, shown left-aligned.
                    OutlinedTextField(
                        value = fixedPhone,
                        onValueChange = {
                            fixedPhone = normalizePhone(it).filter(Char::isDigit)
                        },
                        label = { Text("הוסיפו כאן את מספר הנייד") },
                        modifier = Modifier.fillMaxWidth(),
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Phone
                        ),
                        textStyle = TextStyle(
                            textAlign = TextAlign.Left,
                            textDirection = TextDirection.Content
                        )
                    )
                }
            },
            dismissButton = {
            }
        )
    }

    // Confirmation for continuing with no picks; confirming runs the save with allowEmpty true,
    // which takes the no-new-contacts request.
    if (showEmptySaveDialog) {
        AlertDialog(
            onDismissRequest = { showEmptySaveDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(
                        onClick = {
                            showEmptySaveDialog = false
                        }
                    ) {
                        Text(text = "חזרה לבחירה", fontWeight = FontWeight.ExtraBold)
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    OutlinedButton(
                        onClick = {
                            showEmptySaveDialog = false
                            saveSelectedContactsAndContinue(true)
                        }
                    ) {
                        Text(text = "המשך בלי אנשי קשר", fontWeight = FontWeight.ExtraBold)
                    }
                }
            },
            title = { Text("לא נבחרו אנשי קשר") },
            text = {
                Text(
                    text = "אפשר להמשיך בלי אנשי קשר לאימות. לאחר מכן תפתח מסך תשלום ואישור תנאי שימוש."
                )
            },
            dismissButton = {
            }
        )
    }

    // Generic dialog filled by showMessage; dismissing or confirming only hides it.
    if (showMessageDialog) {
        AlertDialog(
            onDismissRequest = {
                showMessageDialog = false
            },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { showMessageDialog = false }
                    ) {
                        Text(text = "אישור", fontWeight = FontWeight.ExtraBold)
                    }
                }
            },
            title = {
                RtlText(
                    text = messageTitle,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            text = {
                RtlText(
                    text = messageText,
                    modifier = Modifier.fillMaxWidth()
                )
            }
        )
    }
}

/**
 * Normalizes a candidate list and keeps entries that fit the query, the first per phone. A query
 * that normalizes to blank keeps every non-blank entry. Example: query "052-123" fails every name
 * match, but its digits "052123" match the phone "0521234567".
 */
private fun sanitizeSelectableContacts(
    contacts: List<SelectableContactResponse>,
    query: String
): List<SelectableContactResponse> {
    val queryPhone = normalizePhone(query)
    val queryName = normalizeContactName(query)

    return contacts
        .map {
            it.copy(
                contact_name = it.contact_name.trim(),
                phone_number = normalizePhone(it.phone_number)
            )
        }
        .filter { it.contact_name.isNotBlank() }
        .filter { it.phone_number.isNotBlank() }
        .filter { contact ->
            if (queryName.isBlank()) return@filter true

            // The name is normalized the same way as the query, so direction marks, combining
            // marks and letter case do not block a match.
            val contactName = normalizeContactName(contact.contact_name)
            contactName.contains(queryName) ||
                (queryPhone.isNotBlank() && contact.phone_number.contains(queryPhone))
        }
        .distinctBy { normalizePhone(it.phone_number) }
}

/**
 * Filters picks by the selected-tab search using the same rule as sanitizeSelectableContacts,
 * without trimming or dropping entries, and keeps the first per phone.
 */
private fun filterSelectedContacts(
    contacts: List<SelectableContactResponse>,
    query: String
): List<SelectableContactResponse> {
    val queryName = normalizeContactName(query)
    val queryPhone = normalizePhone(query)

    return contacts.filter { contact ->
        if (queryName.isBlank()) return@filter true
        val contactName = normalizeContactName(contact.contact_name)
        val contactPhone = normalizePhone(contact.phone_number)
        contactName.contains(queryName) || (queryPhone.isNotBlank() && contactPhone.contains(queryPhone))
    }.distinctBy { normalizePhone(it.phone_number) }
}

/**
 * Single-contact form of the same query test, used when deciding whether a removed pick goes back
 * into results.
 */
private fun contactMatchesQuery(
    contact: SelectableContactResponse,
    query: String
): Boolean {
    val queryName = normalizeContactName(query)
    val queryPhone = normalizePhone(query)
    if (queryName.isBlank()) return true

    return normalizeContactName(contact.contact_name).contains(queryName) ||
        (queryPhone.isNotBlank() && normalizePhone(contact.phone_number).contains(queryPhone))
}

/**
 * Matching key for names: removes format characters (such as directional marks) and nonspacing
 * marks, collapses whitespace runs to one space, trims, and lowercases without locale rules.
 */
private fun normalizeContactName(value: String): String {
    return value
        .replace(Regex("\\p{Cf}"), "")
        .replace(Regex("\\p{Mn}"), "")
        .replace(Regex("\\s+"), " ")
        .trim()
        .lowercase(Locale.ROOT)
}

/**
 * Reduces a phone to digits and rewrites two forms to local format; empty or digit-free input
 * gives "".
 */
fun normalizePhone(phone: String): String {
    var value = phone.filter { it.isDigit() }
    value = when {
        // Country code form: "+972-54-123-4567" gives "972541234567" (12 digits), then
        // "0541234567". Fewer than 11 digits are left alone.
        value.startsWith("972") && value.length >= 11 -> "0" + value.removePrefix("972")
        // A 9-digit number starting with 5 gets a leading 0: "541234567" gives "0541234567".
        value.startsWith("5") && value.length == 9 -> "0$value"
        value.startsWith("0") -> value
        else -> value
    }
    return value
}

/**
 * True only for exactly ten digits starting "05" after normalization: "054-1234567" passes,
 * "03-1234567" ("031234567") does not.
 */
fun isMobilePhone(phone: String): Boolean {
    val value = normalizePhone(phone)
    return value.matches(Regex("05\\d{8}"))
}

/**
 * Guesses from Build fields whether the app runs on an emulator; && binds tighter than ||, so
 * brand and device must both start with "generic" for that one test.
 */
private fun isEmulator(): Boolean {
    return Build.FINGERPRINT.contains("generic", ignoreCase = true) ||
        Build.FINGERPRINT.contains("unknown", ignoreCase = true) ||
        Build.MODEL.contains("google_sdk", ignoreCase = true) ||
        Build.MODEL.contains("Emulator", ignoreCase = true) ||
        Build.MODEL.contains("Android SDK built for x86", ignoreCase = true) ||
        Build.MANUFACTURER.contains("Genymotion", ignoreCase = true) ||
        Build.BRAND.startsWith("generic", ignoreCase = true) && Build.DEVICE.startsWith("generic", ignoreCase = true) ||
        "google_sdk" == Build.PRODUCT ||
        Build.PRODUCT.contains("sdk", ignoreCase = true)
}

/**
 * Reads all phone rows from the device contacts, keeps those with a name and a number that fit the
 * query, and returns them deduped by phone and sorted by name.
 */
private fun readPhoneContacts(
    context: Context,
    query: String
): List<SelectableContactResponse> {
    // Re-checked here because the caller's flag may be stale; without the grant the provider query
    // is not made.
    val hasPermission =
        ContextCompat.checkSelfPermission(context, android.Manifest.permission.READ_CONTACTS) ==
            PackageManager.PERMISSION_GRANTED

    if (!hasPermission) {
        Log.w("SAFE_CONTACTS_DEBUG", "READ_CONTACTS permission not granted")
        return emptyList()
    }

    val rawContacts = mutableListOf<SelectableContactResponse>()
    // The query is normalized both as a phone and as a name, the same way as in
    // sanitizeSelectableContacts.
    val cleanNeedlePhone = normalizePhone(query)
    val cleanNeedleName = normalizeContactName(query)

    val projection = arrayOf(
        ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
        ContactsContract.Contacts.DISPLAY_NAME,
        ContactsContract.CommonDataKinds.Phone.NUMBER,
        ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER
    )

    // Returns one row per phone number, so a contact with several numbers yields several rows; the
    // provider sorts them by display name.
    val cursor = context.contentResolver.query(
        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
        projection,
        null,
        null,
        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC"
    )

    var scannedContacts = 0
    var matchedContacts = 0
    var skippedNoPhone = 0
    var skippedNoName = 0

    // A null cursor skips the loop and yields an empty list; use closes the cursor after the loop.
    cursor?.use {
        val contactIdIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)
        val rawContactIdIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID)
        val phoneNameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
        val contactNameIndex = it.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
        val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
        val normalizedNumberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)

        while (it.moveToNext()) {
            scannedContacts++
            val contactId = if (contactIdIndex >= 0) it.getLong(contactIdIndex).toString() else "0"
            // A missing column index is -1, so each read falls back: the raw id to the contact id,
            // names and numbers to "".
            val rawContactId = if (rawContactIdIndex >= 0) it.getLong(rawContactIdIndex).toString() else contactId
            val phoneDisplayName = if (phoneNameIndex >= 0) it.getString(phoneNameIndex).orEmpty() else ""
            val contactDisplayName = if (contactNameIndex >= 0) it.getString(contactNameIndex).orEmpty() else ""
            // The phone row's display name is preferred; the contact's display name is used when
            // it is blank.
            val name = phoneDisplayName.ifBlank { contactDisplayName }.trim()
            val rawNumber = if (numberIndex >= 0) it.getString(numberIndex).orEmpty() else ""
            val normalizedNumber = if (normalizedNumberIndex >= 0) it.getString(normalizedNumberIndex).orEmpty() else ""
            // The raw number is preferred and the provider's normalized number is the fallback;
            // either way it goes through normalizePhone.
            val phone = normalizePhone(rawNumber.ifBlank { normalizedNumber })

            if (name.isBlank()) {
                skippedNoName++
                continue
            }
            if (phone.isBlank()) {
                skippedNoPhone++
                continue
            }

            // Used only for matching; the stored name is the trimmed original.
            val cleanName = normalizeContactName(name)

            // A blank query keeps every row; otherwise the name or the phone digits must contain
            // it.
            val matchesQuery =
                cleanNeedleName.isBlank() ||
                    cleanName.contains(cleanNeedleName) ||
                    (cleanNeedlePhone.isNotBlank() && phone.contains(cleanNeedlePhone))

            if (!matchesQuery) {
                continue
            }

            matchedContacts++

            rawContacts.add(
                SelectableContactResponse(
                    id = "$contactId" + "_" + rawContactId + "_" + phone,
                    contact_name = name,
                    phone_number = phone
                )
            )
        }
    }

    // The counters exist only for this log line.
    Log.d(
        "SAFE_CONTACTS_DEBUG",
        "Contacts loaded total=$scannedContacts matched=$matchedContacts returned=${rawContacts.size} " +
            "skippedNoName=$skippedNoName skippedNoPhone=$skippedNoPhone query='$query'"
    )

    // distinctBy keeps the first row per phone in the provider's name order, then the result is
    // re-sorted by normalized name.
    return rawContacts
        .distinctBy { normalizePhone(it.phone_number) }
        .sortedBy { normalizeContactName(it.contact_name) }
}
