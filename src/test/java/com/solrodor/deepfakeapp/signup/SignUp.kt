/*
 * Shared helpers of the sign-up tests: a fixed new user, grants of the system settings the app
 * reads, waits on shown text, and the steps from the landing screen to the safe-contacts step.
 * signUp chains the sign-up button, submitForm, ringFromGateway and the dialog confirmation, so it
 * must start on the landing screen with AppHost already set up. Each helper acts on whichever
 * AndroidComposeTestRule it extends.
 */
package com.solrodor.deepfakeapp.signup

import android.app.Application
import android.app.role.RoleManager
import android.content.ComponentName
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.OttCallVerificationService
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowRoleManager
import org.robolectric.shadows.ShadowSettings

/** The new user of the sign-up tests. */
const val NAME = "דנה כהן"
const val EMAIL = "dana@example.com"
/**
 * Nine digits and a 10-digit number starting with 05, so the defaults pass the form's checks.
 */
const val NATIONAL_ID = "123456789"
const val PHONE = "0501234567"

/**
 * A getter, so each use reads the current test's application.
 */
val app: Application get() = ApplicationProvider.getApplicationContext()

/** What the user grants in the system's settings: the roles, notification access and the overlay. */
fun grantCriticalPermission(role: String? = null, notificationAccess: Boolean = false, overlay: Boolean = false) {
    if (role != null) Shadow.extract<ShadowRoleManager>(app.getSystemService(RoleManager::class.java)).addHeldRole(role)
    // Writes the listener's flattened component name into the secure setting the platform reads
    // for enabled notification listeners.
    if (notificationAccess) Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, OttCallVerificationService::class.java).flattenToString())
    if (overlay) ShadowSettings.setCanDrawOverlays(true)
}

fun grantAllCriticalPermissions() {
    // One role per call, so the two roles take two calls; the second also turns on notification
    // access and the overlay.
    grantCriticalPermission(RoleManager.ROLE_CALL_SCREENING)
    grantCriticalPermission(RoleManager.ROLE_CALL_REDIRECTION, notificationAccess = true, overlay = true)
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, seconds: Long = 10) = try {
    // Seconds become milliseconds: the default 10 waits up to 10000 ms; any node containing the
    // text counts.
    waitUntil(seconds * 1000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    // On timeout, throws an AssertionError listing every text on screen, joined by " | ", with the
    // timeout as its cause.
    throw AssertionError("\"$text\" not shown; the screen shows: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "), e)
}

/**
 * Checks once without waiting, so it suits asserting that text has gone.
 */
fun AndroidComposeTestRule<*, *>.shows(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/** Types the registration form (a null field is left as it is) and presses "המשך". */
fun AndroidComposeTestRule<*, *>.submitForm(
    name: String? = NAME, email: String? = EMAIL, confirmEmail: String? = email, nationalId: String? = NATIONAL_ID,
    phone: String? = PHONE, description: String? = null
) {
    // Replacement overwrites the whole field, so values left by an earlier submission do not
    // stack.
    name?.let { onNodeWithText("שם מלא").performTextReplacement(it) }
    email?.let { onNodeWithText("דוא\"ל").performTextReplacement(it) }
    // confirmEmail defaults to email, so email = null also leaves the confirmation as it is unless
    // it is given.
    confirmEmail?.let { onNodeWithText("הקלד שוב את אותו הדוא\"ל לאימות").performTextReplacement(it) }
    nationalId?.let { onNodeWithText("ת.ז (9 ספרות)").performTextReplacement(it) }
    phone?.let { onNodeWithText("טלפון נייד").performTextReplacement(it) }
    description?.let { onNodeWithText("כינוי לטלפון").performTextReplacement(it) }
    onNodeWithText("המשך").performScrollTo().performClick()
}

/** The backend's gateway rings this phone once the app waits for it. */
fun AndroidComposeTestRule<*, *>.ringFromGateway(host: AppHost) {
    waitForText("מתבצעת בדיקת אימות")
    PhoneStandIns.flashCall(app, host.state.gatewayPhone)
    waitForText("מספר הטלפון אומת בהצלחה")
}

/** From the landing screen through the form and the flash call to the safe-contacts step. */
fun AndroidComposeTestRule<*, *>.signUp(host: AppHost, email: String = EMAIL, description: String? = null) {
    onNodeWithText("הרשמה").performClick()
    submitForm(email = email, description = description)
    ringFromGateway(host)
    onNodeWithText("אישור").performClick()
    waitForText("אנשי קשר לאימות")
}
