package com.solrodor.deepfakeapp.profile

import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.stubs.BackendState

/** The account the profile tests sign in with: registered, with this phone as its device. */
const val NAME = "דנה כהן"
const val EMAIL = "dana@example.com"
const val PHONE = "+972541234567"

/**
 * Puts the account in the stand-in and signs in through the e-mail screen until the profile home shows;
 * [ready] adds to the stand-in's account before the home loads it.
 */
fun AndroidComposeTestRule<*, *>.signIn(host: AppHost, ready: () -> Unit = {}) {
    Settings.Secure.putString(activity.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718")
    CryptoManager.generateKeyPairIfNeeded()
    val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(activity)
    host.state.accounts["u1"] = BackendState.Account("u1", EMAIL, "Secret123", fullName = NAME, phones = mutableListOf(PHONE))
    host.state.devices[deviceId] = BackendState.Device(deviceId, "u1", CryptoManager.getPublicKey(), model = "Pixel", trusted = true)
    ready()
    onNodeWithText("כניסה למשתמש רשום").performClick()
    onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
    onNodeWithText("מייל").performTextInput(EMAIL)
    onNodeWithText("סיסמה").performTextInput("Secret123")
    onNodeWithText("המשך").performClick()
    // The first sign-in on this phone enrols biometric sign-in and says so before going on.
    waitUntil(15_000) { onAllNodesWithText("הבנתי").fetchSemanticsNodes().isNotEmpty() || onAllNodesWithText(NAME).fetchSemanticsNodes().isNotEmpty() }
    if (onAllNodesWithText("הבנתי").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("הבנתי").performClick()
    waitForText(NAME)
}

fun AndroidComposeTestRule<*, *>.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }
} catch (e: ComposeTimeoutException) {
    throw AssertionError("\"$text\" not shown; the screen shows: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "), e)
}

/** Opens a profile-area screen from the ☰ menu. */
fun AndroidComposeTestRule<*, *>.openFromMenu(label: String) {
    onNodeWithText("☰").performClick()
    onNode(hasText(label) and hasAnyAncestor(isPopup())).performClick()
}

/** Clicks [node] and waits for [text] while a progress indicator spins (it never lets Compose idle). */
fun AndroidComposeTestRule<*, *>.clickAndWaitForText(node: SemanticsNodeInteraction, text: String) =
    clickAndWaitUntil(node, "\"$text\" shown") { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

fun AndroidComposeTestRule<*, *>.clickAndWaitUntil(node: SemanticsNodeInteraction, what: String, cond: () -> Boolean) {
    mainClock.autoAdvance = false
    try {
        node.performClick()
        repeat(150) {
            mainClock.advanceTimeBy(100)
            if (cond()) return
            Thread.sleep(100)
        }
        throw AssertionError("not $what")
    } finally {
        mainClock.autoAdvance = true
    }
}
