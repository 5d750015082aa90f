package com.solrodor.deepfakeapp.login

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The links LandingActivity is opened with, each from the mail as a user would follow it. */
@RunWith(RobolectricTestRunner::class)
class LandingLinksTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Before
    fun account() { host.addAccount() }

    /**
     * Scoping to a dialog keeps the click off other nodes with the same label.
     */
    private fun confirm(label: String) = rule.onNode(hasText(label) and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun temporaryLoginLinkLeadsToThePasswordChange() {
        // sendTemporaryLogin returns the link the mail carries, which openLink launches as the
        // mail app would.
        openLink(host.login.sendTemporaryLogin(EMAIL, "Temp4567")).use {
            // The redeemed temporary password is filled in (the field stays masked and locked); the
            // link's store, read before the e-mail is filled in, is cleared once it is.
            rule.waitForText(EMAIL)
            val link = InstrumentationRegistry.getInstrumentation().targetContext.getSharedPreferences("verifro_temporary_login", 0)
            // Each pass idles the main looper until the store's "pending" flag reads false; a
            // missing flag counts as false.
            rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); !link.getBoolean("pending", false) }
            rule.onNodeWithText("המשך").performScrollTo().performClick()
            rule.waitForText("זוהי סיסמה להתחברות ראשונית. עליך להחליף לסיסמה קבועה")
            confirm("הבנתי")
            rule.waitForText("החלפת סיסמה")
        }
    }

    @Test
    fun passwordChangeOfAPhoneWithPendingReenrollmentReturnsToTheLockedSignIn() {
        val account = host.state.accounts.getValue("u1")
        val device = host.state.devices.values.single()
        // Opens a re-enrolment for u1 under this phone's current id and key, so the phone is
        // locked for re-enrolment when the reset link arrives.
        host.devices.openReenrollment(account, device, device.deviceId, device.publicKey!!, null, null)
        host.login.passwordChangeTokens["t-reset"] = "u1"
        openLink("verifro://reset-password?token=t-reset").use {
            // The first two text fields get the same new password, so the form's own match check
            // is met.
            val fields = rule.onAllNodes(hasSetTextAction())
            fields[0].performTextInput("NewSecret99")
            fields[1].performTextInput("NewSecret99")
            // hasClickAction picks the button out from other text carrying the same words, such as
            // a title.
            rule.onNode(hasClickAction() and hasText("החלפת סיסמה")).performScrollTo().performClick()
            rule.waitForText("ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.")
            assertEquals(PASSWORD, host.state.accounts.getValue("u1").password)
        }
    }

    @Test
    fun noticeLinksOpenTheSignInWithTheirNotice() {
        openLink("verifro://email-verified").use {
            rule.waitForText("כתובת המייל אומתה בהצלחה. כעת ניתן להתחבר למערכת")
            confirm("אישור")
            rule.waitForText("שכחתי סיסמה")
        }
        openLink("verifro://reset-password").use {
            rule.waitForText("קישור איפוס הסיסמה אינו תקין")
        }
        openLink("verifro://email-code?code=123456").use {
            rule.waitForText("מסלול קוד האימות במייל אינו פעיל עוד", substring = true)
        }
    }

    @Test
    fun unknownDeviceIncidentLinkPrefillsItsEmail() {
        // The link's address is mixed case, yet the wait is for EMAIL in lower case, so the
        // prefilled field is expected to hold the lower-case form.
        openLink("verifro://unknown-device-incident?token=inc-1&email=Dana@Example.com&preferred_action=replace_existing_device").use {
            rule.waitForText(EMAIL)
            // fetchSemanticsNode fails unless exactly one node matches, so this asserts that the
            // e-mail sign-in option is on screen.
            rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").fetchSemanticsNode()
        }
    }

    @Test
    fun incidentLinkReachesTheSignInAlreadyShown() {
        ActivityScenario.launch(LandingActivity::class.java).use { app ->
            rule.onNodeWithText("כניסה למשתמש רשום").performClick()
            rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
            // The sign-in form is settled before the link arrives, so the test covers a link
            // reaching a screen already shown.
            rule.waitForIdle()
            // The system hands the link to the running (singleTop) activity; its launch intent is put
            // back after, as the scenario finishes the activity by it.
            app.onActivity {
                val launched = it.intent
                InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it,
                    Intent(Intent.ACTION_VIEW, Uri.parse("verifro://unknown-device-incident?token=inc-1&email=$EMAIL")))
                it.intent = launched
            }
            rule.waitForText(EMAIL)
        }
    }

    @Test
    fun unknownDeviceIncidentLinkWithoutTokenIsReported() {
        openLink("verifro://unknown-device-incident?email=$EMAIL").use {
            // Without a token, the incident link is reported as invalid instead of opening a
            // sign-in.
            rule.waitForText("קישור אבטחה אינו תקין")
        }
    }
}
