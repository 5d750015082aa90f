package com.solrodor.deepfakeapp.login

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Forgot password mails a reset link; the link opens the password change, whose checks and change run. */
@RunWith(RobolectricTestRunner::class)
class PasswordResetFlowTest {
    @get:Rule(order = 0) val host = AppHost()
    /**
     * An empty compose rule only attaches to activities the test launches with `ActivityScenario`
     * or `openLink`. Each `use` block closes its activity when the block ends.
     */
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Before
    fun account() { host.addAccount() }

    /**
     * The first two settable text fields, in tree order, are taken as the new password and its
     * confirmation. They are cleared first so repeated calls in one test don't append to earlier
     * input.
     */
    private fun submitChange(password: String, confirmation: String) {
        val fields = rule.onAllNodes(hasSetTextAction())
        fields[0].performTextClearance(); fields[0].performTextInput(password)
        fields[1].performTextClearance(); fields[1].performTextInput(confirmation)
        // `hasClickAction` makes only a clickable node with this text match.
        rule.onNode(hasClickAction() and hasText("החלפת סיסמה")).performScrollTo().performClick()
    }

    /**
     * Presses "אישור" inside the open dialog, closing the result message before the next step.
     */
    private fun confirm() = rule.onNode(hasText("אישור") and hasAnyAncestor(isDialog())).performClick()

    @Test
    fun forgotPasswordLinkChangesThePassword() {
        ActivityScenario.launch(LandingActivity::class.java).use {
            rule.onNodeWithText("כניסה למשתמש רשום").performClick()
            rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
            rule.onNodeWithText("שכחתי סיסמה").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput(EMAIL)
            rule.onNode(hasClickAction() and hasText("אישור")).performClick()
            rule.waitForText("אם הכתובת רשומה במערכת, נשלח אליה קישור לאיפוס הסיסמה")
            confirm()
            rule.waitForText("שכחתי סיסמה")
        }
        // The newest mail for `EMAIL` is the one just sent. `getValue` throws if no mail was sent.
        openLink(host.state.outbox.getValue(EMAIL).last()).use {
            submitChange("NewSecret99", "NewSecret99")
            rule.waitForText("הסיסמה הוחלפה בהצלחה")
            assertEquals("NewSecret99", host.state.accounts.getValue("u1").password)
            confirm()
            // Back to the sign-in with e-mail and password.
            rule.waitForText("שכחתי סיסמה")
        }
    }

    @Test
    fun changeChecksRefuseEmptyMismatchedAndShortPasswords() {
        val token = "t-reset".also { host.login.passwordChangeTokens[it] = "u1" }
        openLink("verifro://reset-password?token=$token").use {
            // Each refusal opens a dialog that must be confirmed before the next attempt. After
            // all three attempts the stored password is still `PASSWORD`.
            submitChange("", "")
            rule.waitForText("יש להזין סיסמה חדשה")
            confirm()
            submitChange("NewSecret99", "Other9999")
            rule.waitForText("הסיסמאות אינן זהות")
            confirm()
            // "Short1" has 6 characters, below the minimum of 8 that the message names.
            submitChange("Short1", "Short1")
            rule.waitForText("הסיסמה חייבת להכיל לפחות 8 תווים")
            confirm()
            assertEquals(PASSWORD, host.state.accounts.getValue("u1").password)
        }
    }

    @Test
    fun invalidResetLinkIsReportedByTheServer() {
        // "unknown" was never registered in `passwordChangeTokens`, so the server rejects the
        // change.
        openLink("verifro://reset-password?token=unknown").use {
            submitChange("NewSecret99", "NewSecret99")
            // Matched as a substring because the server's reason is shown inside a longer text.
            rule.waitForText("The link is invalid or expired", substring = true)
            assertEquals(PASSWORD, host.state.accounts.getValue("u1").password)
        }
    }

    @Test
    fun unknownAddressGetsTheSameAnswerAndNoMail() {
        ActivityScenario.launch(LandingActivity::class.java).use {
            rule.onNodeWithText("כניסה למשתמש רשום").performClick()
            rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
            rule.onNodeWithText("שכחתי סיסמה").performScrollTo().performClick()
            rule.onNode(hasSetTextAction()).performTextInput("nobody@example.com")
            rule.onNode(hasClickAction() and hasText("אישור")).performClick()
            rule.waitForText("אם הכתובת רשומה במערכת, נשלח אליה קישור לאיפוס הסיסמה")
            // The on-screen answer matches the one for a registered address, yet the outbox stays
            // empty.
            assertTrue(host.state.outbox.isEmpty())
        }
    }
}
