package com.solrodor.deepfakeapp

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: `mvn -B test -Dtest=AppStart` launches LandingActivity and prints the texts the screen shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    /**
     * Order 0 puts AppHost's key store, settings and backend address in place before rule 1
     * launches the activity.
     */
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    @Test
    fun start() {
        compose.waitForIdle()
        // The unmerged tree is read, so texts merged into a parent's semantics are still printed
        // separately.
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it.text) }
    }
}
