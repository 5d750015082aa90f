/*
 * Every top-level screen is drawn from one Screen value, and each screen's callbacks do nothing
 * but replace that value, so moving between screens is a single state write. Links arrive through
 * handleLink, both on first creation and in onNewIntent. handleLink may fill preference stores,
 * bump counters, set a notice and choose the screen. A separate chain drives permission
 * onboarding. continuePermissionOnboarding picks the first missing step, its dialog opens a
 * settings page or role request through permissionLauncher, and the launcher's callback checks
 * again and either moves on or records a refusal. Notices and onboarding dialogs are composed
 * after the current screen, in right-to-left layout.
 */
package com.solrodor.deepfakeapp.ui

import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionScreen
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionViewModel
import java.util.Locale

/**
 * The start. Holds which screen shows in plain Compose state (no navigation library), handles the
 * links the app is opened with, and runs the permission onboarding that registration asks for.
 * A FragmentActivity, because the biometric prompts need one.
 */
class LandingActivity : FragmentActivity() {

    /**
     * Object screens are singletons compared by identity. The data classes carry arguments, and
     * because link takes part in equality, Login(link = 3) differs from Login(link = 2).
     */
    private sealed class Screen {
        object Landing : Screen()
        object LoginMethodSelection : Screen()
        data class Login(val entryMethod: LoginEntryMethod? = null, val link: Int = 0) : Screen()
        object Registration : Screen()
        object SafeContacts : Screen()
        object ThankYou : Screen()
        object Profile : Screen()
        data class ChangePassword(val passwordChangeToken: String) : Screen()
        object ForgotPassword : Screen()
        object DeviceAddition : Screen()
    }

    /** One-time notices the links open with. */
    private enum class Notice { EMAIL_VERIFIED, RESET_LINK_INVALID, EMAIL_CODE_OBSOLETE }

    /** Permission onboarding steps, in the order they are asked. */
    private enum class PermissionStep { NOTIFICATION_ACCESS, OVERLAY, CALL_SCREENING, CALL_REDIRECTION }

    /**
     * These states are plain activity fields, not remembered in composition. They survive
     * recomposition but start over when the activity is recreated.
     */
    private val screen = mutableStateOf<Screen>(Screen.Landing)
    private val notice = mutableStateOf<Notice?>(null)
    /**
     * Non-null means the explanation dialog for this step is showing. It is also the marker the
     * launcher callback reads to know which step it is checking.
     */
    private val permissionStep = mutableStateOf<PermissionStep?>(null)
    /**
     * Non-null shows the refusal dialog for that step. The explanation dialog is always cleared
     * when this is set.
     */
    private val permissionRefused = mutableStateOf<PermissionStep?>(null)
    /**
     * Set only when no step is missing; it shows the completion dialog until dismissed.
     */
    private val permissionsCompleted = mutableStateOf(false)
    // Each deepfakeapp://my-phones link counts up; ProfileArea opens "my phones" on a new value.
    private val myPhonesLink = mutableStateOf(0)
    // Each link that leaves LoginScreen a store to read counts up; LoginScreen starts anew on a new
    // value and reads the link's store, also when it already shows.
    private var loginLinks = 0
    /**
     * Kept here rather than inside UserScreen, so form input survives while SafeContacts replaces
     * UserScreen and back returns to it.
     */
    private val userData = mutableStateOf(UserData())
    private val originalUserData = mutableStateOf<UserData?>(null)
    /**
     * ViewModelProvider returns the same instance for this activity across configuration changes,
     * so a request begun before rotation is still seen by hasPendingRequest.
     */
    private val deviceAdditionViewModel by lazy { ViewModelProvider(this)[DeviceAdditionViewModel::class.java] }

    // Settings screens and role requests give no usable result code; the step is checked again.
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // A result arriving with no pending step is ignored. Clearing the step first closes
            // the explanation dialog whatever the outcome.
            val step = permissionStep.value ?: return@registerForActivityResult
            permissionStep.value = null
            // For example, once OVERLAY is granted and CALL_SCREENING is still missing, the
            // CALL_SCREENING dialog opens next.
            if (isPermissionGranted(step)) continuePermissionOnboarding() else permissionRefused.value = step
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device request saved before a restart (or a locked re-enrollment) resumes at once.
        if (deviceAdditionViewModel.hasPendingRequest()) screen.value = Screen.DeviceAddition
        // A recreated activity gets the same intent back, so handling it only when there is no
        // saved state keeps a link from writing its stores and counters twice.
        if (savedInstanceState == null) handleLink(intent)
        setContent {
            MaterialTheme {
                LandingContent()
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps getIntent in step with the newest link for any later reader.
        setIntent(intent)
        handleLink(intent)
    }

    @Composable
    private fun LandingContent() {
        val current = screen.value
        // Disabled on Landing, so back there falls through to the default behaviour.
        BackHandler(enabled = current != Screen.Landing) {
            screen.value = when (current) {
                is Screen.Login -> if (current.entryMethod != null) Screen.LoginMethodSelection else Screen.Landing
                Screen.SafeContacts -> Screen.Registration
                // finish() returns Unit from the lambda, so the screen value is left unchanged
                // while the activity closes.
                Screen.Profile -> return@BackHandler finish()
                else -> Screen.Landing
            }
        }
        // The Login branch is wrapped in key(current.link), so a new link number drops
        // LoginScreen's remembered state and composes it afresh, even when Login was already
        // showing.
        when (current) {
            Screen.Landing -> LandingScreen(
                onLogin = { screen.value = Screen.LoginMethodSelection },
                onRegister = { screen.value = Screen.Registration },
            )
            Screen.LoginMethodSelection -> LoginMethodSelectionScreen(
                onBack = { screen.value = Screen.Landing },
                onMethodSelected = { screen.value = Screen.Login(it) },
            )
            is Screen.Login -> key(current.link) { LoginScreen(
                onLoginSuccess = { screen.value = Screen.Profile },
                // In selected-method mode the button reads "חזרה", in full mode "יציאה".
                onBack = {
                    screen.value = if (current.entryMethod != null) Screen.LoginMethodSelection else Screen.Landing
                },
                onPasswordChangeRequired = { screen.value = Screen.ChangePassword(it) },
                onNewDeviceActionRequired = {
                    deviceAdditionViewModel.begin(it)
                    screen.value = Screen.DeviceAddition
                },
                onForgotPassword = { screen.value = Screen.ForgotPassword },
                autoStartBiometric = current.entryMethod == LoginEntryMethod.BIOMETRIC,
                entryMethod = current.entryMethod,
            ) }
            Screen.Registration -> UserScreen(
                userData = userData.value,
                onUserDataChange = { userData.value = it },
                originalUserData = originalUserData.value,
                onUserLoaded = { originalUserData.value = it },
                onNavigateNext = { screen.value = Screen.SafeContacts },
                onBackToHome = { screen.value = Screen.Landing },
                // The onboarding dialogs show over UserScreen, which resumes the registration itself.
                onRequestCriticalPermissions = { continuePermissionOnboarding() },
            )
            Screen.SafeContacts -> SafeContactsScreen(
                onSuccess = { screen.value = Screen.ThankYou },
                onBack = { screen.value = Screen.Registration },
            )
            Screen.ThankYou -> ThankYouScreen(onGoToLogin = { screen.value = Screen.LoginMethodSelection })
            // Passing the counter value lets ProfileArea react to each my-phones link, including
            // one that arrives while Profile is already shown.
            Screen.Profile -> ProfileArea(onLogout = { screen.value = Screen.Landing }, myPhonesLink = myPhonesLink.value)
            is Screen.ChangePassword -> ChangePasswordScreen(
                passwordChangeToken = current.passwordChangeToken,
                onPasswordChanged = { screen.value = Screen.Login(LoginEntryMethod.EMAIL_PASSWORD) },
                onBack = { screen.value = Screen.Login() },
                // LoginScreen reads the lock itself and resumes the re-enrollment request.
                onReenrollmentLocked = { screen.value = Screen.Login() },
            )
            // Back leads to e-mail/password login, not to whichever Login variant opened this
            // screen.
            Screen.ForgotPassword -> ForgotPasswordScreen(onBack = { screen.value = Screen.Login(LoginEntryMethod.EMAIL_PASSWORD) })
            // Uses the same ViewModel that onNewDeviceActionRequired or resumeLockedReenrollment
            // prepared before switching here.
            Screen.DeviceAddition -> DeviceAdditionScreen(
                viewModel = deviceAdditionViewModel,
                onCompleted = { screen.value = Screen.Profile },
                onLoginRequired = { screen.value = Screen.Login() },
                onBackToLogin = { screen.value = Screen.Login() },
            )
        }
        // Composed after the screen, so the dialogs draw over it in right-to-left layout whatever
        // the screen uses.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            LandingDialogs()
        }
    }

    @Composable
    private fun LandingDialogs() {
        // At most one notice shows at a time. Confirming and dismissing both clear it, so it
        // appears once per link.
        when (notice.value) {
            Notice.EMAIL_VERIFIED -> AlertDialog(
                onDismissRequest = { notice.value = null },
                confirmButton = { TextButton(onClick = { notice.value = null }) { EmailVerifiedConfirmButtonLabel() } },
                title = { EmailVerifiedDialogTitle() },
                text = { EmailVerifiedDialogText() },
            )
            Notice.RESET_LINK_INVALID -> AlertDialog(
                onDismissRequest = { notice.value = null },
                confirmButton = { TextButton(onClick = { notice.value = null }) { ResetLinkInvalidConfirmButtonLabel.invoke(this) } },
                title = { ResetLinkInvalidDialogTitle.invoke() },
                text = { ResetLinkInvalidDialogText.invoke() },
            )
            Notice.EMAIL_CODE_OBSOLETE -> AlertDialog(
                onDismissRequest = { notice.value = null },
                confirmButton = { TextButton(onClick = { notice.value = null }) { EmailCodeObsoleteConfirmButtonLabel.invoke(this) } },
                title = { EmailCodeObsoleteDialogTitle.invoke() },
                text = { EmailCodeObsoleteDialogText.invoke() },
            )
            null -> Unit
        }

        val step = permissionStep.value
        if (step != null) {
            // Shared by the dismiss button and outside taps. Either one turns an unanswered step
            // into a refusal, which swaps this dialog for the refusal dialog.
            val cancel = { permissionStep.value = null; permissionRefused.value = step }
            AlertDialog(
                onDismissRequest = cancel,
                confirmButton = {
                    TextButton(onClick = { openPermissionSettings(step) }) {
                        when (step) {
                            PermissionStep.NOTIFICATION_ACCESS -> NotificationAccessConfirmButtonLabel()
                            PermissionStep.OVERLAY -> OverlayPermissionConfirmButtonLabel()
                            PermissionStep.CALL_SCREENING -> CallScreeningConfirmButtonLabel()
                            PermissionStep.CALL_REDIRECTION -> CallRedirectionConfirmButtonLabel()
                        }
                    }
                },
                dismissButton = {
                    TextButton(onClick = cancel) {
                        when (step) {
                            PermissionStep.NOTIFICATION_ACCESS -> NotificationAccessCancelButtonLabel()
                            PermissionStep.OVERLAY -> OverlayPermissionCancelButtonLabel()
                            PermissionStep.CALL_SCREENING -> CallScreeningCancelButtonLabel()
                            PermissionStep.CALL_REDIRECTION -> CallRedirectionCancelButtonLabel()
                        }
                    }
                },
                text = {
                    when (step) {
                        PermissionStep.NOTIFICATION_ACCESS -> NotificationAccessPermissionText()
                        PermissionStep.OVERLAY -> OverlayPermissionText()
                        PermissionStep.CALL_SCREENING -> CallScreeningPermissionText()
                        PermissionStep.CALL_REDIRECTION -> CallRedirectionPermissionText.invoke()
                    }
                },
            )
        }

        // A refused permission: registration cannot go on without it. "המשך" asks again.
        val refused = permissionRefused.value
        // With an empty onDismissRequest only its two buttons close it. Retry reopens the refused
        // step directly, without checking again which step is first missing.
        if (refused != null) {
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(onClick = { permissionRefused.value = null; permissionStep.value = refused }) {
                        RetryRefusedPermissionButtonLabel()
                    }
                },
                dismissButton = {
                    TextButton(onClick = { permissionRefused.value = null }) { PermissionRefusedCancelButtonLabel() }
                },
                title = { PermissionRefusedDialogTitle() },
                text = { PermissionRefusedDialogText() },
            )
        }

        if (permissionsCompleted.value) {
            AlertDialog(
                onDismissRequest = { permissionsCompleted.value = false },
                confirmButton = {
                    TextButton(onClick = { permissionsCompleted.value = false }) { PermissionsCompletedConfirmButtonLabel() }
                },
                title = { PermissionsCompletedDialogTitle() },
                text = { PermissionsCompletedDialogText() },
            )
        }
    }

    /** Asks for the first permission still missing, or tells that all are done. */
    private fun continuePermissionOnboarding() {
        // Steps are tried in enum declaration order, and every call checks all of them again, so a
        // permission revoked after being granted is asked for once more. When all are held, next
        // is null.
        val next = PermissionStep.values().firstOrNull { !isPermissionGranted(it) }
        permissionStep.value = next
        // Setting the step to null and the flag to true closes any step dialog and shows the
        // completion dialog instead.
        if (next == null) permissionsCompleted.value = true
    }

    private fun isPermissionGranted(step: PermissionStep): Boolean = when (step) {
        PermissionStep.NOTIFICATION_ACCESS ->
            NotificationManagerCompat.getEnabledListenerPackages(this).contains(packageName)
        PermissionStep.OVERLAY -> Settings.canDrawOverlays(this)
        PermissionStep.CALL_SCREENING -> isRoleHeld(RoleManager.ROLE_CALL_SCREENING)
        PermissionStep.CALL_REDIRECTION -> isRoleHeld(RoleManager.ROLE_CALL_REDIRECTION)
    }

    private fun isRoleHeld(role: String): Boolean {
        // RoleManager exists only from API 29, so on older systems both role steps count as held
        // and are never asked for.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return true
        // A missing RoleManager service counts as not held, so the step stays in onboarding.
        val roleManager = getSystemService(RoleManager::class.java) ?: return false
        return roleManager.isRoleHeld(role)
    }

    private fun openPermissionSettings(step: PermissionStep) {
        val intent = when (step) {
            PermissionStep.NOTIFICATION_ACCESS -> Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
            PermissionStep.OVERLAY ->
                Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
            PermissionStep.CALL_SCREENING ->
                getSystemService(RoleManager::class.java)?.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING)
            PermissionStep.CALL_REDIRECTION ->
                getSystemService(RoleManager::class.java)?.createRequestRoleIntent(RoleManager.ROLE_CALL_REDIRECTION)
        }
        // A null role intent makes intent!! throw, and launch can throw when no activity handles
        // the intent. Both are caught and treated as a refusal of that step.
        runCatching { permissionLauncher.launch(intent!!) }.onFailure {
            permissionStep.value = null
            permissionRefused.value = step
        }
    }

    /**
     * The links the app is opened with. They write the preference stores LoginScreen reads on
     * start (nothing else writes them) and pick the screen.
     */
    private fun handleLink(intent: Intent?) {
        // Registration answered that the device must re-enroll: openLoginForReEnrollment.
        if (intent?.getBooleanExtra("open_login", false) == true) screen.value = Screen.Login()
        // Only the open_login extra is honoured without data; a link needs a URI.
        val uri = intent?.data ?: return
        // Missing parameters come back blank and surrounding spaces are removed, so each
        // isNotBlank check skips an absent value.
        fun param(name: String) = uri.getQueryParameter(name)?.trim().orEmpty()
        // The deepfakeapp scheme acts only for my-phones. Any other host returns with nothing
        // changed.
        if (uri.scheme == "deepfakeapp") {
            if (uri.host == "my-phones") {
                // Incremented even when Profile already shows, so ProfileArea sees a new value and
                // opens my phones again.
                myPhonesLink.value++
                screen.value = Screen.Profile
            }
            return
        }
        // Links with any other scheme, or an unknown verifro host, leave the screen as it was.
        if (uri.scheme != "verifro") return
        when (uri.host) {
            "reenrollment" -> {
                // verifro://reenrollment?reenrollment_request_id=… (RestoreReenrollmentManager)
                // (resumeLockedReenrollment marks the lock with the id.)
                if (param("reenrollment_request_id").isNotBlank()) {
                    deviceAdditionViewModel.resumeLockedReenrollment(param("reenrollment_request_id"))
                }
                // The restore token is stored through RestoreReenrollmentManager whenever it is
                // present, independent of the other parameters.
                if (param("restore_token").isNotBlank()) {
                    RestoreReenrollmentManager.saveRestoreTokenFromDeepLink(this, param("restore_token"))
                }
                // The secure e-mail link that completes a re-enrollment: LoginScreen shows its reminder.
                if (param("token").isNotBlank()) {
                    // A non-numeric or missing expires_at is stored as 0.
                    getSharedPreferences("verifro_reenrollment_state", Context.MODE_PRIVATE).edit()
                        .putBoolean("reenrollment_login_form_required", true)
                        .putString("reenrollment_prefill_code", param("code"))
                        .putString("reenrollment_link_token", param("token"))
                        .putLong("reenrollment_link_expires_at", param("expires_at").toLongOrNull() ?: 0L)
                        .apply()
                }
                // A request id wins and opens DeviceAddition. Otherwise Login gets a fresh number,
                // e.g. loginLinks 2 becomes Login(link = 3), so LoginScreen restarts and reads the
                // store just written.
                screen.value = if (param("reenrollment_request_id").isNotBlank()) Screen.DeviceAddition else Screen.Login(link = ++loginLinks)
            }
            "email-verified" -> {
                // The notice dialog appears over e-mail/password login, which the screen switches
                // to at the same time.
                notice.value = Notice.EMAIL_VERIFIED
                screen.value = Screen.Login(LoginEntryMethod.EMAIL_PASSWORD)
            }
            "reset-password" -> {
                val token = param("token")
                // A blank or missing token opens e-mail/password login with the invalid-link
                // notice instead of a password change.
                if (token.isBlank()) {
                    notice.value = Notice.RESET_LINK_INVALID
                    screen.value = Screen.Login(LoginEntryMethod.EMAIL_PASSWORD)
                } else {
                    // The trimmed token travels in the ChangePassword screen value.
                    screen.value = Screen.ChangePassword(token)
                }
            }
            "temporary-login" -> {
                // LoginScreen reads these keys when it starts; the pending flag marks that a
                // temporary login is waiting.
                getSharedPreferences(TEMPORARY_LOGIN_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(TEMPORARY_LOGIN_PENDING_KEY, true)
                    .putString(TEMPORARY_LOGIN_EMAIL_KEY, param("email"))
                    .putString(TEMPORARY_LOGIN_TOKEN_KEY, param("token"))
                    .apply()
                // The fresh link number makes LoginScreen start anew and read the temporary-login
                // store, even when it already shows.
                screen.value = Screen.Login(link = ++loginLinks)
            }
            "unknown-device-incident" -> {
                getSharedPreferences(UNKNOWN_DEVICE_INCIDENT_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean(UNKNOWN_DEVICE_INCIDENT_PENDING_KEY, true)
                    .putString(UNKNOWN_DEVICE_INCIDENT_TOKEN_KEY, param("token"))
                    .putString(UNKNOWN_DEVICE_INCIDENT_EMAIL_KEY, param("email"))
                    .putString(UNKNOWN_DEVICE_INCIDENT_PREFERRED_ACTION_KEY, param("preferred_action"))
                    .apply()
                // The incremented link number restarts LoginScreen so it picks up the incident
                // store.
                screen.value = Screen.Login(link = ++loginLinks)
            }
            "device-action" -> {
                // Uppercasing with Locale.US keeps the stored action independent of the device
                // language, so "replace" and "REPLACE" store the same value.
                getSharedPreferences(PREFERRED_DEVICE_ACTION_PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERRED_DEVICE_ACTION_KEY, param("preferred_action").uppercase(Locale.US))
                    .apply()
                screen.value = Screen.Login(link = ++loginLinks)
            }
            "email-code" -> {
                // Nothing is stored for this host; only the notice and plain Login are set.
                notice.value = Notice.EMAIL_CODE_OBSOLETE
                screen.value = Screen.Login()
            }
        }
    }
}
