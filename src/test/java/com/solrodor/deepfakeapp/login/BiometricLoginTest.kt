package com.solrodor.deepfakeapp.login

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.security.BiometricLoginManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import android.os.Looper
import java.time.Duration
import org.robolectric.Shadows.shadowOf
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBiometricPrompt

/**
 * Biometric sign-in after a password sign-in enrolled it; the prompt is Robolectric's
 * framework BiometricPrompt, answered as the user's finger would.
 */
@RunWith(RobolectricTestRunner::class)
class BiometricLoginTest {
    /**
     * Order 0 makes AppHost the outer JUnit rule, so its setup runs before the compose rule
     * launches LandingActivity and its teardown runs after.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val rule = createAndroidComposeRule<LandingActivity>()

    @Before
    fun enrolThenSignOut() {
        host.addAccount()
        rule.onNodeWithText("כניסה למשתמש רשום").performClick()
        rule.onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
        rule.onNodeWithText("מייל").performTextInput(EMAIL)
        rule.onNodeWithText("סיסמה").performTextInput(PASSWORD)
        rule.onNodeWithText("המשך").performClick()
        // The enrolment notice must be acknowledged before the signed-in screen's sign-out is
        // awaited.
        rule.waitForText("כניסה ביומטרית הופעלה")
        rule.onNodeWithText("הבנתי").performClick()
        rule.waitForText("יציאה")
        // Signing out takes two clicks, the action and its confirmation.
        rule.onNodeWithText("יציאה").performClick()
        rule.onNodeWithText("התנתק").performClick()
        rule.waitForText("כניסה למשתמש רשום")
        rule.onNodeWithText("כניסה למשתמש רשום").performClick()
    }

    @Test
    fun fingerprintSignsIn() {
        rule.onNodeWithText("כניסה באמצעות זיהוי ביומטרי").performClick()
        // The androidx prompt fragment shows the framework prompt after a short delay: move the clock.
        rule.waitUntil(15_000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            ShadowBiometricPrompt.getCurrentPrompt() != null
        }
        // The shadow answers the prompt found by the wait above; calling it before a prompt exists
        // would have nothing to authenticate.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        rule.waitForText("יציאה")
        // host.state.tokens maps each issued token to its user; the token the app stored must map
        // to u1.
        assertEquals("u1", host.state.tokens[AuthRepository.getToken()])
    }

    @Test
    fun enrolmentTheServerNoLongerKnowsIsCleared() {
        assertTrue(BiometricLoginManager.isEnrollmentActive(rule.activity, EMAIL))
        host.login.biometricKeys.clear()
        rule.onNodeWithText("כניסה באמצעות זיהוי ביומטרי").performClick()
        // The wait ends when the app has cleared its own enrolment for EMAIL after the server's
        // answer.
        rule.waitUntil(15_000) { !BiometricLoginManager.isEnrollmentActive(rule.activity, EMAIL) }
        // No sign-in came of it: only the password sign-in's token was issued.
        assertFalse(host.state.tokens.values.count { it == "u1" } > 1)
    }
}
