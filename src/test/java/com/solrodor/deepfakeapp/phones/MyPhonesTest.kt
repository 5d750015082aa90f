package com.solrodor.deepfakeapp.phones

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.profile.openFromMenu
import com.solrodor.deepfakeapp.profile.signIn
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

/**
 * Issue 8: my phones in the profile area, from the start (sign in, ☰ → "הטלפונים שלי"), against the
 * my-phones stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MyPhonesTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    // The activity closes only with the Compose clock running again.
    @After fun restoreClock() { compose.mainClock.autoAdvance = true }

    private val deviceId get() = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)

    /** Signs in and opens my phones from the ☰ menu; the Compose clock then moves only as [waitFor] moves it. */
    private fun openMyPhones(before: () -> Unit = {}) {
        compose.signIn(host)
        before()
        compose.openFromMenu("הטלפונים שלי")
        compose.mainClock.autoAdvance = false
        waitText("0541234567")
    }

    // The screen's 20-s verification timeout runs on the Compose clock, the view-model's polling on the
    // main looper: advance the looper and let the clock follow by frames only.
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timeout: $what; the screen shows: " + screen()).also { println(it.message) }
            }
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(16)
            Thread.sleep(20)
        }
    }

    private fun settle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(16)
    }

    private fun type(text: String) {
        waitFor("a text field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    private fun screen() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")

    private fun waitText(text: String) = waitFor("\"$text\"") {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitText(text)
        compose.onAllNodesWithText(text)[0].performScrollTo().performClick()
        settle()
    }

    // Job 1: the device card shows this phone (model, its number) and saves the edited description.
    @Test fun deviceCardSavesDescription() {
        openMyPhones()
        waitText("Pixel")
        click("✎")
        type("טלפון העבודה")
        click("✓")
        waitFor("saved") { host.state.devices[deviceId]!!.description == "טלפון העבודה" }
        waitText("טלפון העבודה")
    }

}
