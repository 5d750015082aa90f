package com.solrodor.deepfakeapp.device

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.profile.EMAIL
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** This phone, known to the account under a key it no longer has, is re-enrolled. */
@RunWith(RobolectricTestRunner::class)
class DeviceReenrollmentTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    // The lock holds until the e-mail link is followed;
    // the phone's new key then replaces the old one and the lock is released.
    @Test fun reenrollmentLockedUntilMailLinkFollowed() {
        // The id is read before sign-in, so the stale record below is keyed by the same id this
        // phone uses.
        val thisPhone = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)
        host.state.devices[thisPhone] = BackendState.Device(thisPhone, "u1", "stale-key", "הטלפון הזה", trusted = true)
        // Besides this record, the helper adds account u1 and its other trusted phone, then signs
        // in by e-mail; this phone's known id with a key it lacks is what leads to the
        // re-enrolment notice awaited next.
        compose.signInOnUnknownPhone(host)
        compose.awaitText("ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.")
        // Matching a dialog ancestor keeps the click off any other node with the same text, such
        // as the sign-in form's button.
        compose.onNode(hasText("המשך") and hasAnyAncestor(isDialog())).performClick()
        // A null or empty outbox list for EMAIL both count as not yet sent; advanceUntil keeps the
        // looper moving so the request runs.
        compose.advanceUntil("mail sent") { host.state.outbox[EMAIL]?.isNotEmpty() == true }
        assertTrue(RestoreReenrollmentManager.isDeviceReenrollmentLocked(compose.activity))

        // single() also fails the test unless exactly one mail was sent.
        assertTrue(host.devices.followMailLink(host.state.outbox.getValue(EMAIL).single()))

        compose.awaitText("ההפעלה מחדש הושלמה בהצלחה", substring = true)
        assertEquals(CryptoManager.getPublicKey(), host.state.devices.getValue(thisPhone).publicKey)
        compose.onNodeWithText("הפעלה מחדש").performClick()
        assertFalse(RestoreReenrollmentManager.isDeviceReenrollmentLocked(compose.activity))
    }

    // Signed in by phone, the same phone gets its flash call and is then sent to re-enrol.
    @Test fun phoneSignInOfPhoneWithStaleKeyLeadsToReenrollment() {
        val thisPhone = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)
        grantCriticalPermissions(compose)
        // Unlike the first test, the account is seeded by hand and has no other trusted phone.
        host.state.accounts["u1"] = BackendState.Account("u1", EMAIL, "Secret123", phones = mutableListOf(PHONE))
        host.state.devices[thisPhone] = BackendState.Device(thisPhone, "u1", "stale-key", "הטלפון הזה", trusted = true)
        compose.onNodeWithText("כניסה למשתמש רשום").performClick()
        compose.onNodeWithText("כניסה באמצעות מספר טלפון").performClick()
        // Typed in local form: PHONE "+972541234567" becomes "0541234567".
        compose.onNodeWithText("מספר טלפון").performTextInput("0" + PHONE.removePrefix("+972"))
        compose.onNodeWithText("המשך").performClick()
        compose.advanceUntil("flash call") {
            if (host.state.flashCalls.isNotEmpty()) PhoneStandIns.flashCall(compose.activity, host.state.gatewayPhone)
            host.state.flashCalls.values.any { it.confirmed }
        }
        compose.awaitText("ממשיכים את בקשת עדכון נתוני הטלפון הפעילה.")
        compose.onNode(hasText("המשך") and hasAnyAncestor(isDialog())).performClick()
        compose.advanceUntil("mail sent") { host.state.outbox[EMAIL]?.isNotEmpty() == true }
    }
}
