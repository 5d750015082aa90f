package com.solrodor.deepfakeapp.signup

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.PhoneContacts
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/**
 * After the phone check, the contacts for verification are picked from the phone's
 * address book (READ_CONTACTS asked through the permission flow) or added by hand and saved
 * on the new account (trusted-contacts/bulk); the thank-you screen leads to the sign-in.
 */
@RunWith(RobolectricTestRunner::class)
class SafeContactsTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    @Before fun setUp() {
        grantAllCriticalPermissions()
        PhoneContacts.install("אבא" to "050-765-4321", "משרד" to "03-1234567")
        compose.signUp(host)
    }

    private val saved get() = host.state.trustedContacts[host.state.accounts.values.single().userId].orEmpty().map { it.name to it.phone }.toSet()

    /** The user allows the address book in the system's permission dialog; the list then shows [shown]. */
    private fun allowContacts(shown: String = "אבא") {
        val request = shadowOf(compose.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.READ_CONTACTS), request.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)
        compose.runOnUiThread {
            compose.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.waitForText(shown)
    }

    private fun addButton(name: String) = hasText("הוספה לרשימת הנבחרים") and hasAnySibling(hasText(name))

    /** Adds an address-book row; the list reloads after an add (off the main thread): wait until it did. */
    private fun add(name: String, reloaded: Boolean = true) {
        compose.onNode(addButton(name)).performClick()
        if (reloaded) compose.waitUntil(5_000) { compose.onAllNodes(addButton(name) and isNotEnabled()).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun addByHand(name: String, phone: String) {
        compose.onNodeWithText("אנשי קשר ידניים").performClick()
        compose.onNodeWithText("שם איש קשר").performTextInput(name)
        compose.onNodeWithText("מספר טלפון (חייב להיות נייד, 05XXXXXXXX – 10 ספרות)").performTextInput(phone)
        compose.onNodeWithText("הוספה לרשימת הנבחרים").performClick()
    }

    @Test fun pickedAndManualContactsAreSavedThenThankYouLeadsToSignIn() {
        allowContacts()
        add("אבא")
        addByHand("יוסי", "0521112233")
        compose.onNodeWithText("המשך").performClick()

        compose.waitForText("ההרשמה הושלמה בהצלחה")
        assertEquals(setOf("אבא" to "0507654321", "יוסי" to "0521112233"), saved)
        compose.onNodeWithText("מעבר לכניסה").performClick()
        compose.waitForText("כניסה באמצעות מייל וסיסמה")

        // The sign-up's mail: its link fills in the initial password, which signs in and must be changed.
        val launched = compose.activity.intent
        compose.runOnUiThread {
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(compose.activity,
                Intent(Intent.ACTION_VIEW, Uri.parse(host.state.outbox.getValue(EMAIL).single())))
            compose.activity.intent = launched
        }
        compose.waitUntil(15_000) { host.login.temporaryLogins.isEmpty() }
        compose.waitForIdle()
        compose.onNodeWithText("המשך").performScrollTo().performClick()
        compose.waitForText("זוהי סיסמה להתחברות ראשונית. עליך להחליף לסיסמה קבועה")
        compose.onNodeWithText("הבנתי").performClick()
        compose.waitForText("החלפת סיסמה")
    }

    // A landline from the address book, a number already picked, a landline by hand and a refused
    // save keep the user on the step.
    @Test fun refusedContactsAndAFailedSaveKeepTheUserOnTheStep() {
        allowContacts()
        add("אבא")
        add("משרד", reloaded = false)
        compose.waitForText("אפשרי רק למספרי נייד")
        compose.onNodeWithText("לא, לחזור").performClick()
        addByHand("אבא שני", "0507654321")
        compose.waitForText("מספר טלפון זה כבר נוסף לרשימת אנשי הקשר לאימות.")
        compose.onNodeWithText("אישור").performClick()
        compose.onNodeWithText("0507654321").performTextReplacement("031234567")
        compose.onNodeWithText("הוספה לרשימת הנבחרים").assertIsNotEnabled()

        host.state.devices.values.single().trustedDeviceToken = "revoked"
        compose.onNodeWithText("המשך").performClick()
        compose.waitForText("שמירת אנשי הקשר נכשלה")
        assertTrue(saved.isEmpty())
        compose.onNodeWithText("אנשי קשר לאימות").assertExists()
    }

    // A landline from the address book is fixed to a mobile number in its dialog, then saved.
    // (A text field in an AlertDialog settles under Robolectric only on a narrow screen.)
    @Test @Config(qualifiers = "w320dp-h891dp") fun landlineFixedToMobileIsSaved() {
        allowContacts()
        add("משרד", reloaded = false)
        compose.onNodeWithText("כן, לתקן").performClick()
        compose.onNodeWithText("הוסיפו כאן את מספר הנייד").performTextInput("0541112233")
        compose.onNodeWithText("להמשיך לאימות").performClick()
        compose.onNodeWithText("נוכחיים").performClick()
        compose.waitForText("הסרה מהנבחרים")
        compose.onNodeWithText("המשך").performClick()
        compose.waitForText("ההרשמה הושלמה בהצלחה")
        assertEquals(setOf("משרד" to "0541112233"), saved)
    }

    // On an emulator the step searches the server's public list, which offers the registered accounts.
    @Test fun onAnEmulatorRegisteredAccountsAreOffered() {
        ShadowBuild.setFingerprint("generic/sdk_gphone64_x86_64/emu64x:15")
        host.state.accounts["u2"] = BackendState.Account("u2", "ruth@example.com", "pw", "רות לוי", phones = mutableListOf("+972521112233"))
        allowContacts("רות לוי")
    }

    @Test fun noContactsIsConfirmedBeforeGoingOn() {
        compose.onNodeWithText("המשך").performClick()
        compose.waitForText("לא נבחרו אנשי קשר")
        compose.onNodeWithText("המשך בלי אנשי קשר").performClick()
        compose.waitForText("ההרשמה הושלמה בהצלחה")
        assertTrue(saved.isEmpty())
    }
}
