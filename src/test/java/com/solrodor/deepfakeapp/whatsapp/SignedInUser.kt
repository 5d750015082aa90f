package com.solrodor.deepfakeapp.whatsapp

import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.profile.EMAIL
import com.solrodor.deepfakeapp.profile.NAME
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.profile.waitForText
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.stubs.BackendState

/**
 * Puts the profile tests' account (this phone as its trusted device) in the stand-in and signs in
 * through the e-mail screen ("זכור אותי" as [rememberMe]), past the biometric-activation notice of a first login, to the profile home.
 */
fun AndroidComposeTestRule<*, *>.signInUser(host: AppHost, rememberMe: Boolean = true) {
    CryptoManager.generateKeyPairIfNeeded()
    val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(activity)
    host.state.accounts["u1"] = BackendState.Account("u1", EMAIL, "Secret123", fullName = NAME, phones = mutableListOf(PHONE))
    host.state.devices[deviceId] = BackendState.Device(deviceId, "u1", CryptoManager.getPublicKey(), model = "Pixel", trusted = true)
    onNodeWithText("כניסה למשתמש רשום").performClick()
    onNodeWithText("כניסה באמצעות מייל וסיסמה").performClick()
    onNodeWithText("מייל").performTextClearance() // the app fills in the last login's e-mail
    onNodeWithText("מייל").performTextInput(EMAIL)
    onNodeWithText("סיסמה").performTextInput("Secret123")
    if (!rememberMe) onNode(isToggleable()).performClick()
    onNodeWithText("המשך").performClick()
    waitUntil(15_000) { listOf(NAME, "הבנתי").any { onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() } }
    if (onAllNodesWithText("הבנתי").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("הבנתי").performClick()
    waitForText(NAME)
}
