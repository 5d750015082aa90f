package com.solrodor.deepfakeapp.session

import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.profile.waitForText
import com.solrodor.deepfakeapp.ui.LandingActivity
import com.solrodor.deepfakeapp.whatsapp.signInUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager

/** The session AuthRepository keeps after signing in through the UI, and biometric availability. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    private val app: Context get() = RuntimeEnvironment.getApplication()

    /** As a new process would: AuthRepository opens its stored preferences again, with nothing in memory. */
    private fun restart() = AuthRepository.init(object : ContextWrapper(app) {
        override fun getApplicationContext(): Context = this
    })

    // "זכור אותי" (the default) keeps the server's token across a restart; logging out with the
    // exit button removes it for good. (Biometrics being available here, the login enrolled its key.)
    @Test fun rememberedSessionSurvivesRestartUntilLogout() {
        compose.signInUser(host)
        assertTrue(host.login.biometricKeys.containsKey("u1"))
        restart()
        assertEquals(host.state.tokens.keys.single(), AuthRepository.getToken())
        compose.onNodeWithText("יציאה").performClick()
        compose.onNodeWithText("התנתק").performClick()
        compose.waitForText("הרשמה")
        restart()
        assertNull(AuthRepository.getToken())
    }

    // Without "זכור אותי" the token lives only as long as the process.
    @Test fun unrememberedSessionEndsWithProcess() {
        compose.signInUser(host, rememberMe = false)
        assertEquals(host.state.tokens.keys.single(), AuthRepository.getToken())
        restart()
        assertNull(AuthRepository.getToken())
    }

    // Where no strong biometric is available, login enrols no biometric key.
    @Test fun noBiometricEnrolmentWhereUnavailable() {
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(android.hardware.biometrics.BiometricManager::class.java))
            .setCanAuthenticate(false)
        compose.signInUser(host)
        assertTrue(host.login.biometricKeys.isEmpty())
    }
}
