package com.solrodor.deepfakeapp.profile

import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.stubs.CallStore
import com.solrodor.deepfakeapp.stubs.MyPhonesRoutes
import com.solrodor.deepfakeapp.stubs.calls
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSettings

/** The suspicious-call journal, phone log, notifications and permissions status, from the ☰ menu. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class ProfileJournalsTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    /** Calls of the account that the stand-in turned red: [count] of them, a minute apart, the oldest by WhatsApp. */
    private fun redCalls(count: Int) = repeat(count) { i ->
        host.state.calls.sessions["s$i"] = CallStore.Session("s$i", "u1", "d1", "u9", "d9", PHONE,
            "+9725000%05d".format(i), System.currentTimeMillis() - i * 60_000L, if (i == count - 1) "WHATSAPP" else "CELLULAR").apply {
            rejection = "PROOF_SIGNATURE_REJECTED"
            suspiciousSide = "CALLER"
        }
    }

    private fun sharedText(): String {
        val chooser = shadowOf(compose.activity).nextStartedActivity
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    // 51 events come in pages of 50; "last" fetches the second page, nothing lies past it; the current event is shared.
    @Test fun journalPagesToLastEventAndSharesIt() {
        redCalls(51)
        compose.signIn(host)
        compose.openFromMenu("לוג שיחות עם חשד להתחזות")
        compose.waitForText("רשומה 1 מתוך 51", substring = true)
        // The home's load has shown the first page; the screen's own first load, if it ends after "last",
        // puts the journal back on page 1, and "last" is pressed again (it is off while a load runs).
        compose.waitUntil(15_000) {
            compose.onAllNodesWithText("רשומה 51 מתוך 51", substring = true).fetchSemanticsNodes().isNotEmpty().also { atLast ->
                if (!atLast && compose.onAllNodes(hasText("אחרון ⏮") and isEnabled()).fetchSemanticsNodes().isNotEmpty()) {
                    compose.onNodeWithText("אחרון ⏮").performClick()
                }
            }
        }
        compose.onNodeWithText("הבא").assertIsNotEnabled()
        compose.onNodeWithText("שתף רשומה נוכחית").performClick()
        val text = sharedText()
        assertTrue(text, text.contains("רשומה 51 מתוך 51") && text.contains("00050"))
        val journal = ViewModelProvider(compose.activity)[ProfileViewModel::class.java].uiState.value
        assertEquals("WHATSAPP", journal.currentSuspiciousCallJournalEvent?.source)
    }

    // A server fault once: the journal says so and "retry" loads it.
    @Test fun journalRetriesAfterAnError() {
        compose.signIn(host)
        compose.openFromMenu("לוג שיחות עם חשד להתחזות")
        compose.waitForText("לא נמצאו אירועים ביומן השיחות החשודות")
        redCalls(1)
        host.profile.failOnce += "profile/suspicious-call-journal"
        compose.onAllNodesWithText("רענון").onFirst().performClick()
        compose.waitForText("השירות אינו זמין כרגע")
        compose.onNodeWithText("נסה שוב").performClick()
        compose.waitForText("רשומה 1 מתוך 1", substring = true)
    }

    // The phone log shows what happened on the account's device, when, with the device's name then.
    @Test fun phoneLogShowsDeviceAndPhoneLines() {
        compose.signIn(host) {
            host.phones.bindingsOf("u1")
            host.phones.bindings["b2"] = MyPhonesRoutes.Binding("b2", "u1", host.state.devices.keys.single(), "+972503333333", false)
        }
        compose.openFromMenu("הטלפונים שלי")
        compose.waitForText("0503333333")
        compose.onNodeWithText("0503333333").performClick()
        compose.onNodeWithText("הגדרה כמספר ראשי").performClick()
        compose.waitUntil(15_000) { host.phones.bindings.getValue("b2").isPrimary }
        // Renamed after the event: the log names the phone as it was then, and as it is now.
        compose.onNodeWithText("✎").performClick()
        compose.onNode(hasSetTextAction()).performTextInput("טלפון העבודה")
        compose.onNodeWithText("✓").performClick()
        compose.waitUntil(15_000) { host.state.devices.values.single().description == "טלפון העבודה" }
        compose.openFromMenu("לוג טלפונים")
        compose.waitForText("מכשיר: טלפון העבודה")
        compose.onNodeWithText("+972503333333: פעיל").assertExists()
        val shown = compose.onNode(hasText("מועד האירוע:", substring = true)).fetchSemanticsNode().config[SemanticsProperties.Text].joinToString()
        assertTrue(shown, Regex("מועד האירוע: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d").containsMatchIn(shown) && shown.contains("שם הטלפון: Pixel"))
    }

    // Notifications one at a time, and the app version synced back.
    @Test fun notificationsAreShownAndSynced() {
        host.profile.notifications += Triple("n1", "עדכון גרסה", "גרסה חדשה זמינה")
        host.profile.notifications += Triple("n2", "משימה פתוחה", "יש לאשר הרשאות")
        compose.signIn(host)
        compose.openFromMenu("התראות")
        compose.waitForText("עדכון גרסה")
        compose.onNodeWithText("1/2").assertExists()
        compose.onNodeWithText("→").performClick()
        compose.waitForText("יש לאשר הרשאות")
        assertTrue(host.profile.syncedNotifications.containsKey("current_version_code"))
    }

    // Granted and missing requirements; "לעדכון" opens the missing one's settings.
    @Test fun permissionsStatusListsGrantedAndMissing() {
        ShadowSettings.setCanDrawOverlays(true)
        compose.signIn(host)
        compose.openFromMenu("מצב הרשאות")
        compose.waitForText("✓ הצגה מעל אפליקציות אחרות")
        compose.onNodeWithText("✗ גישה להתראות").assertExists()
        compose.onAllNodesWithText("לעדכון").onFirst().performClick()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(compose.activity).nextStartedActivity.action)
    }
}
