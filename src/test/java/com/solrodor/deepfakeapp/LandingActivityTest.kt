/*
 * Checks that the landing screen's registered-user button opens the sign-in method choice, and
 * that the chevron brings the landing screen back.
 */
package com.solrodor.deepfakeapp

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {
    /**
     * Order 0 runs AppHost's setup before rule 1 launches LandingActivity.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    @Test
    fun registeredUserOpensMethodSelectionAndChevronReturns() {
        compose.onNodeWithText("הרשמה").assertIsDisplayed()
        compose.onNodeWithText("כניסה למשתמש רשום").performClick()
        compose.onNodeWithText("כניסה באמצעות מייל וסיסמה").assertIsDisplayed()
        // The chevron is found by its one-character text. The landing text asserted again below
        // proves the return.
        compose.onNodeWithText("‹").performClick()
        compose.onNodeWithText("הרשמה").assertIsDisplayed()
    }
}
