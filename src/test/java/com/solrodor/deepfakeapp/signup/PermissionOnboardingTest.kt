/*
 * Walks sign-up through the permission onboarding, one requirement at a time. grantInSettings acts
 * out a round trip to a system screen: it accepts the explanation and checks which settings action
 * was started for a result. It then stops the activity at STARTED as if covered, applies the
 * grant, replies and resumes. The test also checks that refusing the overlay explanation halts
 * registration until "המשך" is pressed again. The phone check starts only after the last role is
 * granted.
 */
package com.solrodor.deepfakeapp.signup

import android.app.Activity
import android.app.role.RoleManager
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * "המשך" without the critical permissions runs the onboarding from the Landing
 * pieces (notification access, overlay, call-screening and call-redirection roles: explanation,
 * the system's screen, a note on refusal) and the registration goes on once all are granted.
 */
@RunWith(RobolectricTestRunner::class)
class PermissionOnboardingTest {
    /**
     * Order 0 sets up the host before the order-1 rule starts the activity.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    /** "אישור" opens the system's screen [action]; the user grants there and comes back. */
    private fun grantInSettings(explanation: String, action: String, grant: () -> Unit) {
        compose.waitForText(explanation)
        compose.onNodeWithText("אישור").performClick()
        // Reads the latest intent started for a result without consuming it, so its action can be
        // checked and the reply sent back against it.
        val settings = shadowOf(compose.activity).peekNextStartedActivityForResult().intent
        assertEquals(action, settings.action)
        // Dropping to STARTED takes the activity out of the resumed state, as if the settings
        // screen covered it; the grant then lands while it is away.
        compose.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        grant()
        // The reply is RESULT_CANCELED even after granting, so going on depends on the grant made
        // by [grant], not on the result code.
        compose.runOnUiThread { shadowOf(compose.activity).receiveResult(settings, Activity.RESULT_CANCELED, null) }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun missingPermissionsAreAskedInTurnThenTheSignUpGoesOn() {
        // An empty enabled_notification_listeners means no listener has access, so notification
        // access is the first requirement asked for.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "")
        compose.onNodeWithText("הרשמה").performClick()
        compose.submitForm()

        grantInSettings("גישה להתראות", Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS) { grantCriticalPermission(notificationAccess = true) }
        // Refused: registration cannot go on; "המשך" asks again.
        compose.waitForText("הצגת הודעות מערכת")
        // Cancelling the overlay explanation stops registration and shows the note on why the
        // permission is needed.
        compose.onNodeWithText("ביטול").performClick()
        compose.waitForText("הרשאה זו חיונית לפעילות אפליקציית וריפרו")
        // More than one node carries "המשך" at this point, so the last of them is clicked.
        compose.onAllNodesWithText("המשך").onLast().performClick()
        grantInSettings("הצגת הודעות מערכת", Settings.ACTION_MANAGE_OVERLAY_PERMISSION) { grantCriticalPermission(overlay = true) }
        grantInSettings("לסינון וזיהוי שיחות", RoleManager.ACTION_REQUEST_ROLE) { grantCriticalPermission(RoleManager.ROLE_CALL_SCREENING) }
        // Checked after three of the four grants: no start request has reached the server yet.
        assertTrue("nothing sent while a permission is missing", host.state.flashCalls.isEmpty())
        grantInSettings("להפניית שיחות", RoleManager.ACTION_REQUEST_ROLE) { grantCriticalPermission(RoleManager.ROLE_CALL_REDIRECTION) }

        compose.waitForText("ההרשאות הושלמו בהצלחה")
        compose.waitForText("מתבצעת בדיקת אימות")
        // single() also proves that exactly one flash call was started, for the phone the form
        // submitted.
        assertEquals("+972501234567", host.state.flashCalls.values.single().phone)
    }
}
