package com.solrodor.deepfakeapp.login

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.ui.LandingActivity

const val EMAIL = "dana@example.com"
const val PASSWORD = "Secret123"
/**
 * International form; tests that type the number locally strip the "+972" prefix.
 */
const val PHONE = "+972541234567"

/** The account the sign-in tests use: registered, with this phone (its device key) as its trusted device. */
fun AppHost.addAccount(): BackendState.Account {
    val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    // The key pair is made first so getPublicKey has a key to return, and the record is keyed by
    // the id the app itself reads.
    CryptoManager.generateKeyPairIfNeeded()
    val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(context)
    state.devices[deviceId] = BackendState.Device(deviceId, "u1", CryptoManager.getPublicKey(), trusted = true)
    return BackendState.Account("u1", EMAIL, PASSWORD, fullName = "דנה", phones = mutableListOf(PHONE))
        .also { state.accounts["u1"] = it }
}

/** Opens LandingActivity with a link, as the mail app would. */
fun openLink(link: String): ActivityScenario<LandingActivity> = ActivityScenario.launch(
    Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(ApplicationProvider.getApplicationContext(), LandingActivity::class.java))

/**
 * A single check with no waiting; it is true as soon as any node matches.
 */
fun ComposeTestRule.shows(text: String, substring: Boolean = false) =
    onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()

/** Waits (at most 15 s) for [text]; a failure lists what the screen shows instead. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) = try {
    waitUntil(15_000) { shows(text, substring) }
} catch (e: ComposeTimeoutException) {
    // On timeout, the error lists the text of every node that has a Text property, joined by " |
    // ", so the failure shows what was on screen instead.
    throw AssertionError("\"$text\" not shown; the screen shows: " + onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | "), e)
}
