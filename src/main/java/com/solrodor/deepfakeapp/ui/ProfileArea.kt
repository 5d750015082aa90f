/*
 * Shows the signed-in area as one composable that swaps whole screens according to a remembered
 * page value. The when block inside the Box draws the screen for the current page. The ☰ dropdown,
 * the screens' back callbacks and a system back press only write that value. Many screens read the
 * same ProfileViewModel state, so data loaded on one page is already in uiState on another.
 * Logging out always passes through the confirmation dialog drawn after the Box. That dialog calls
 * AuthRepository.logout and then the caller's onLogout.
 */
package com.solrodor.deepfakeapp.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import com.solrodor.deepfakeapp.deviceapproval.DeviceApprovalScreen
import com.solrodor.deepfakeapp.deviceapproval.DeviceApprovalViewModel
import com.solrodor.deepfakeapp.profile.ProfileViewModel
import com.solrodor.deepfakeapp.session.AuthRepository

/**
 * Every page the area can show, each matched by one branch of the when below. HOME is the start
 * page and the only one with the back handler off. HOME is not in the ☰ list, and neither are the
 * two WhatsApp sub-pages, which are reached only from the WhatsApp menu.
 */
private enum class ProfileAreaPage {
    HOME,
    PERSONAL_DETAILS,
    MY_PHONES,
    TRUSTED_CONTACTS,
    IMPOSTOR_ALERT_CONTACTS,
    SUSPICIOUS_CALL_JOURNAL,
    PHONE_LOG,
    NOTIFICATIONS,
    PERMISSIONS_STATUS,
    WHATSAPP_MENU,
    WHATSAPP_ACCOUNT_DETAILS,
    WHATSAPP_APPROVED_DEVICES,
    DEVICE_APPROVAL
}

/**
 * The profile area after sign-in: the home (personal area) framed by ProfileAreaScaffold, the ☰ menu
 * leading to the area's screens, back to the home, and exit/logout after a confirmation.
 * Each new `deepfakeapp://my-phones` link (myPhonesLink counts them) opens my phones with its add-phone dialog.
 */
@Composable
fun ProfileArea(onLogout: () -> Unit, myPhonesLink: Int = 0) {
    val context = LocalContext.current
    // The cast throws if the composition's context is not a ViewModelStoreOwner. The view model
    // comes from that owner's store, so it survives page changes and is the same instance any
    // other caller gets from that owner; remember(context) looks it up again only if the context
    // changes.
    val viewModel = remember(context) {
        ViewModelProvider(context as ViewModelStoreOwner)[ProfileViewModel::class.java]
    }
    // Every new uiState emission recomposes the current page, so screens always draw from the
    // latest view model state.
    val uiState by viewModel.uiState.collectAsState()
    // Held with remember, not rememberSaveable, so the page falls back to HOME whenever this
    // composable is recreated, for example after an activity recreation.
    var page by remember { mutableStateOf(ProfileAreaPage.HOME) }
    var menuExpanded by remember { mutableStateOf(false) }
    var showLogoutDialog by remember { mutableStateOf(false) }

    val goHome: () -> Unit = { page = ProfileAreaPage.HOME }
    val openMenu: () -> Unit = { menuExpanded = true }
    val askLogout: () -> Unit = { showLogoutDialog = true }
    // AuthRepository.logout runs before onLogout, so the caller is told only after the repository
    // call has returned.
    val logout: () -> Unit = {
        AuthRepository.logout(context)
        onLogout()
    }

    // A system back press always returns to HOME, even from the WhatsApp sub-pages whose own back
    // buttons return to the WhatsApp menu. On HOME the handler is disabled, so the press goes to
    // whatever handles back outside this composable.
    BackHandler(enabled = page != ProfileAreaPage.HOME) { goHome() }
    // The link's add-phone dialog opens once, not each time my phones is opened afterwards.
    var pendingMyPhonesLink by remember { mutableStateOf(0) }
    // Runs on first composition and each time the counter changes. The default value 0 does
    // nothing. A new value such as 3 stores 3 as pending and jumps to my phones, whatever page was
    // showing.
    LaunchedEffect(myPhonesLink) {
        if (myPhonesLink > 0) { pendingMyPhonesLink = myPhonesLink; page = ProfileAreaPage.MY_PHONES }
    }

    Box {
        when (page) {
            // On HOME the scaffold's fourth argument is askLogout. The other scaffolded pages pass
            // goHome in that slot.
            ProfileAreaPage.HOME -> ProfileAreaScaffold("אזור אישי", uiState.profile, true, askLogout, openMenu) {
                ProfileScreen(
                    uiState = uiState,
                    onLoadProfile = viewModel::loadProfileData,
                    onAddTrustedContact = viewModel::addTrustedContact,
                    // ProfileScreen asks for its own confirmation before calling this.
                    onLogoutClick = logout
                )
            }

            // This screen is not wrapped in ProfileAreaScaffold; it is given the back and menu
            // callbacks itself.
            ProfileAreaPage.PERSONAL_DETAILS -> PersonalDetailsScreen(
                profile = uiState.profile,
                onBack = goHome,
                onMenuClick = openMenu,
                onReload = viewModel::loadProfileData
            )

            ProfileAreaPage.MY_PHONES -> ProfileAreaScaffold("הטלפונים שלי", uiState.profile, false, goHome, openMenu) {
                // MyPhonesScreen sees a nonzero id only in the composition right after a link. The
                // effect below then writes 0, and the relaunch with key 0 writes 0 again, which
                // changes nothing. Opening my phones from the menu later therefore passes 0.
                MyPhonesScreen(viewModel = viewModel, addPhoneDeepLinkRequestId = pendingMyPhonesLink)
                LaunchedEffect(pendingMyPhonesLink) { pendingMyPhonesLink = 0 }
            }

            // The scaffold supplies this page's frame, and the screen is passed showHeader =
            // false.
            ProfileAreaPage.TRUSTED_CONTACTS -> ProfileAreaScaffold("אנשי קשר לאימות", uiState.profile, false, goHome, openMenu) {
                TrustedContactsManagementScreen(onBack = goHome, showHeader = false)
            }

            // Everything this screen shows comes from uiState fields, and every change goes
            // through view model methods. Nothing is loaded here; loading happens only through
            // onRefresh.
            ProfileAreaPage.IMPOSTOR_ALERT_CONTACTS -> ImpostorAlertContactsScreen(
                profile = uiState.profile,
                contacts = uiState.impostorAlertContacts,
                maxContacts = uiState.impostorAlertContactsMax,
                hasLoaded = uiState.isImpostorAlertContactsLoaded,
                isLoading = uiState.isImpostorAlertSettingsLoading,
                isSaving = uiState.isImpostorAlertContactsSaving,
                errorMessage = uiState.impostorAlertContactsError,
                message = uiState.impostorAlertContactsMessage,
                onBack = goHome,
                onMenuClick = openMenu,
                onRefresh = viewModel::loadImpostorAlertContacts,
                onCreate = viewModel::createImpostorAlertContact,
                onDelete = viewModel::deleteImpostorAlertContact,
                onClearMessage = viewModel::clearImpostorAlertContactsMessage
            )

            // The journal and phone log screens get the view model itself rather than slices of
            // uiState.
            ProfileAreaPage.SUSPICIOUS_CALL_JOURNAL -> SuspiciousCallJournalScreen(
                viewModel = viewModel,
                onBack = goHome,
                onMenuClick = openMenu
            )

            ProfileAreaPage.PHONE_LOG -> PhoneLogScreen(
                viewModel = viewModel,
                onBack = goHome,
                onMenuClick = openMenu
            )

            ProfileAreaPage.NOTIFICATIONS -> NotificationsScreen(
                profile = uiState.profile,
                onBack = goHome,
                onMenuClick = openMenu
            )

            ProfileAreaPage.PERMISSIONS_STATUS -> PermissionsStatusScreen(
                profile = uiState.profile,
                onBack = goHome,
                onMenuClick = openMenu
            )

            // Second-level hub: both WhatsApp sub-pages open from here and return here through
            // their own back callbacks. Exit asks for logout like the home header does.
            ProfileAreaPage.WHATSAPP_MENU -> WhatsAppMenuScreen(
                response = uiState.profile,
                onBack = goHome,
                onExitClick = askLogout,
                onAccountDetailsClick = { page = ProfileAreaPage.WHATSAPP_ACCOUNT_DETAILS },
                onApprovedDevicesClick = { page = ProfileAreaPage.WHATSAPP_APPROVED_DEVICES }
            )

            // A successful verification returns to the WhatsApp menu, the same as back.
            ProfileAreaPage.WHATSAPP_ACCOUNT_DETAILS -> WhatsAppAccountDetailsPreviewScreen(
                profile = uiState.profile,
                onBack = { page = ProfileAreaPage.WHATSAPP_MENU },
                onExitClick = askLogout,
                onVerificationSuccess = { page = ProfileAreaPage.WHATSAPP_MENU },
                onEnsureVerificationPermissions = {}
            )

            ProfileAreaPage.WHATSAPP_APPROVED_DEVICES -> WhatsAppApprovedDevicesPreviewScreen(
                profile = uiState.profile,
                onBack = { page = ProfileAreaPage.WHATSAPP_MENU },
                onExitClick = askLogout,
                onEnsureVerificationPermissions = {}
            )

            ProfileAreaPage.DEVICE_APPROVAL -> ProfileAreaScaffold("אישור מכשיר חדש", uiState.profile, false, goHome, openMenu) {
                // The DeviceApprovalViewModel lookup is remembered only while this branch is
                // composed, so it runs again each time the page is opened. The instance itself
                // stays in the owner's store between visits.
                DeviceApprovalScreen(
                    viewModel = remember(context) {
                        ViewModelProvider(context as ViewModelStoreOwner)[DeviceApprovalViewModel::class.java]
                    },
                    onBack = goHome
                )
            }
        }

        // The ☰ menu lists the profile-area screens; choosing one closes the menu and opens it.
        DropdownMenu(expanded = menuExpanded, onDismissRequest = { menuExpanded = false }) {
            // The pairs are shown in list order. Choosing an item closes the menu before
            // switching, so the menu is not left open over the new page.
            listOf(
                "פרטים אישיים" to ProfileAreaPage.PERSONAL_DETAILS,
                "הטלפונים שלי" to ProfileAreaPage.MY_PHONES,
                "אנשי קשר לאימות" to ProfileAreaPage.TRUSTED_CONTACTS,
                "אנשי קשר לדיווח התחזות" to ProfileAreaPage.IMPOSTOR_ALERT_CONTACTS,
                "לוג שיחות עם חשד להתחזות" to ProfileAreaPage.SUSPICIOUS_CALL_JOURNAL,
                "לוג טלפונים" to ProfileAreaPage.PHONE_LOG,
                "התראות" to ProfileAreaPage.NOTIFICATIONS,
                "מצב הרשאות" to ProfileAreaPage.PERMISSIONS_STATUS,
                "וואטסאפ" to ProfileAreaPage.WHATSAPP_MENU,
                "אישור מכשיר חדש" to ProfileAreaPage.DEVICE_APPROVAL
            ).forEach { (label, target) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        menuExpanded = false
                        page = target
                    }
                )
            }
            // Logging out from the menu only opens the confirmation dialog; nothing is cleared
            // until it is confirmed.
            DropdownMenuItem(
                text = { Text("התנתקות") },
                onClick = {
                    menuExpanded = false
                    showLogoutDialog = true
                }
            )
        }
    }

    // Both buttons sit in the confirmButton slot, centred in one row, and dismissButton is left
    // empty. Tapping outside the dialog cancels it like the cancel button does.
    if (showLogoutDialog) {
        AlertDialog(
            onDismissRequest = { showLogoutDialog = false },
            confirmButton = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    OutlinedButton(onClick = { showLogoutDialog = false }) {
                        LogoutCancelLabel()
                    }
                    Spacer(modifier = Modifier.width(12.dp))
                    // The dialog flag is cleared before logout() runs, so the dialog is already
                    // gone when onLogout hands control back to the caller.
                    OutlinedButton(
                        onClick = {
                            showLogoutDialog = false
                            logout()
                        }
                    ) {
                        LogoutConfirmLabel()
                    }
                }
            },
            dismissButton = {},
            title = { LogoutDialogTitle() },
            text = { LogoutDialogText() }
        )
    }
}
