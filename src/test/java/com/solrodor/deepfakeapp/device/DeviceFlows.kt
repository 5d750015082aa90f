package com.solrodor.deepfakeapp.device

import android.app.role.RoleManager
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.profile.EMAIL
import com.solrodor.deepfakeapp.profile.NAME
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.stubs.BackendState
import java.security.KeyPairGenerator
import java.time.Duration
import java.util.Base64
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The account's phone that is already trusted (the "other phone" of the new-device flows). */
const val OTHER_PHONE_ID = "old-phone-1"
const val OTHER_PHONE_NAME = "הטלפון של דנה"

/**
 * Waits (at most [timeoutMs] of real time) for [cond], moving the main looper on meanwhile, so the
 * view-models' polls (posted with delays) run; [what] names the wait in the failure.
 */
fun AndroidComposeTestRule<*, *>.advanceUntil(what: String, timeoutMs: Long = 15_000, cond: () -> Boolean) = try {
    waitUntil(timeoutMs) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); cond() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("$what: not reached; the screen shows: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "), e)
}

fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

fun AndroidComposeTestRule<*, *>.awaitText(text: String, substring: Boolean = false) = advanceUntil("\"$text\"") { shows(text, substring) }

fun AndroidComposeTestRule<*, *>.click(text: String) = onNodeWithText(text).performScrollTo().performClick()

/**
 * The roles, notification access and overlay the app requires before it activates a new device
 * (CriticalPermissionManager), granted as the user would have.
 */
fun grantCriticalPermissions(rule: AndroidComposeTestRule<*, *>) {
    val app = rule.activity.application
    val roles = app.getSystemService(RoleManager::class.java)
    shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_SCREENING)
    shadowOf(roles).addHeldRole(RoleManager.ROLE_CALL_REDIRECTION)
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        "${app.packageName}/com.solrodor.deepfakeapp.OttCallVerificationService")
    ShadowSettings.setCanDrawOverlays(true)
}

/**
 * The account (its phone [OTHER_PHONE_ID] trusted, with a key of its own) in the stand-in, and a
 * sign-in by e-mail on this phone, which the account does not know: the server asks for a device
 * action and the app opens the new-device screen.
 */
fun AndroidComposeTestRule<*, *>.signInOnUnknownPhone(host: AppHost) {
    grantCriticalPermissions(this)
    val otherKey = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
    host.state.accounts["u1"] = BackendState.Account("u1", EMAIL, "Secret123", fullName = NAME, phones = mutableListOf(PHONE))
    host.state.devices[OTHER_PHONE_ID] = BackendState.Device(OTHER_PHONE_ID, "u1",
        Base64.getEncoder().encodeToString(otherKey.public.encoded), OTHER_PHONE_NAME, "Pixel 7", trusted = true, trustedDeviceToken = "tdt-old")
    onNodeWithText("כניסה למשתמש רשום").performClick()
    onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
    onNodeWithText("מייל").performTextInput(EMAIL)
    onNodeWithText("סיסמה").performTextInput("Secret123")
    onNodeWithText("המשך").performClick()
}
