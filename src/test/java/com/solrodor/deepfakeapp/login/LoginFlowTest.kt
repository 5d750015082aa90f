package com.solrodor.deepfakeapp.login

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** E-mail/password sign-in and its outcomes, and phone sign-in by flash call, from the start. */
@RunWith(RobolectricTestRunner::class)
class LoginFlowTest {
    /**
     * Order 0 makes `host` the outer rule, so its setup runs before the activity is launched and
     * its teardown runs after the activity closes.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<LandingActivity>()

    /**
     * Runs after both rules have started, so the account exists before any screen is touched.
     */
    @Before
    fun account() { host.addAccount() }

    private fun signInWith(email: String, password: String) {
        rule.onNodeWithText("כניסה למשתמש רשום").performClick()
        rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
        rule.onNodeWithText("מייל").performTextInput(email)
        // An empty password leaves the field untouched, so the app's required-field check is what
        // answers.
        if (password.isNotEmpty()) rule.onNodeWithText("סיסמה").performTextInput(password)
        rule.onNodeWithText("המשך").performClick()
    }

    @Test
    fun rightPasswordSignsInAndEnrolsBiometric() {
        signInWith(EMAIL, PASSWORD)
        // After a verified login the biometric key is enrolled and its one-time notice shown.
        rule.waitForText("כניסה ביומטרית הופעלה")
        // "u1" is the id of the account `host.addAccount()` creates; the other tests also fetch it
        // from `host.state.accounts` by this id.
        assertTrue(host.login.biometricKeys.containsKey("u1"))
        assertEquals("u1", host.state.tokens[AuthRepository.getToken()])
        rule.onNodeWithText("הבנתי").performClick()
        // On to the profile area (its home offers "יציאה").
        rule.waitForText("יציאה")
    }

    @Test
    fun wrongPasswordIsRefused() {
        signInWith(EMAIL, "Wrong1234")
        rule.waitForText("כתובת המייל או הסיסמה אינם נכונים. נסה שנית")
        assertNull(AuthRepository.getToken())
    }

    @Test
    fun emptyPasswordIsAskedForWithoutCallingTheServer() {
        signInWith(EMAIL, "")
        rule.waitForText("סיסמה היא שדה חובה")
        // No proof was recorded, so the empty form never produced a login request.
        assertTrue(host.login.proofs.isEmpty())
    }

    @Test
    fun unverifiedEmailGetsANewVerificationMail() {
        host.state.accounts.getValue("u1").emailVerified = false
        signInWith(EMAIL, PASSWORD)
        rule.waitForText("כתובת המייל אינה מאומתת")
        // The dialog-ancestor matcher picks the dialog's button rather than any other node with
        // the same text.
        rule.onNode(hasText("הבנתי") and hasAnyAncestor(isDialog())).performClick()
        // `orEmpty()` turns "no mail for this address yet" into an empty list, so the condition
        // stays false instead of throwing while the resend is pending.
        rule.waitUntil(15_000) { host.state.outbox[EMAIL].orEmpty().contains("verifro://email-verified") }
    }

    @Test
    fun passwordMustChangeOpensTheChangeScreen() {
        host.state.accounts.getValue("u1").mustChangePassword = true
        signInWith(EMAIL, PASSWORD)
        rule.waitForText("זוהי סיסמה להתחברות ראשונית. עליך להחליף לסיסמה קבועה")
        rule.onNode(hasText("הבנתי") and hasAnyAncestor(isDialog())).performClick()
        rule.waitForText("החלפת סיסמה")
        // The session is not saved while the password must still be changed.
        assertNull(AuthRepository.getToken())
    }

    @Test
    fun phoneSignInByFlashCall() {
        rule.onNodeWithText("כניסה למשתמש רשום").performClick()
        rule.onNodeWithText("כניסה באמצעות מספר טלפון").performClick()
        rule.onNodeWithText("מספר טלפון").performTextInput("0541234567")
        rule.onNodeWithText("המשך").performClick()
        // The backend places the flash call from its gateway number; the phone rings until the
        // app's receiver has confirmed it.
        val deadline = System.currentTimeMillis() + 15_000
        // Each 200 ms round rings again once a call exists and idles the main looper so the
        // receiver's work runs. Reaching the 15 s deadline does not fail the test here;
        // `waitForText` below fails instead.
        while (host.state.flashCalls.values.none { it.confirmed } && System.currentTimeMillis() < deadline) {
            if (host.state.flashCalls.isNotEmpty()) PhoneStandIns.flashCall(rule.activity, host.state.gatewayPhone)
            ShadowLooper.idleMainLooper()
            Thread.sleep(200)
        }
        rule.waitForText("הכניסה בוצעה בהצלחה")
        // The form's own "המשך" button is still in the tree, so the match is limited to the
        // dialog.
        rule.onNode(hasText("המשך") and hasAnyAncestor(isDialog())).performClick()
        // Confirming commits the session the dialog held.
        assertEquals("u1", host.state.tokens[AuthRepository.getToken()])
        rule.waitForText("יציאה")
    }

    @Test
    fun phoneOfAnotherDeviceIsRefusedWithoutACall() {
        rule.onNodeWithText("כניסה למשתמש רשום").performClick()
        rule.onNodeWithText("כניסה באמצעות מספר טלפון").performClick()
        rule.onNodeWithText("מספר טלפון").performTextInput("0549999999")
        rule.onNodeWithText("המשך").performClick()
        rule.waitForText("לא ניתן להתחבר באמצעות מספר הטלפון, משום שהוא אינו שייך למכשיר זה.")
        // No flash call was placed for the refused number.
        assertTrue(host.state.flashCalls.isEmpty())
    }
}
