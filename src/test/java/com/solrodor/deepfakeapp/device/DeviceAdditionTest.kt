package com.solrodor.deepfakeapp.device

import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.stubs.DeviceRoutes
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A sign-in on a phone the account does not know, and the new-device screen it opens. */
@RunWith(RobolectricTestRunner::class)
class DeviceAdditionTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    private val thisPhone get() = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)

    /** Signs in, chooses "add an extra phone" and submits [nickname]/[number]; returns the request once it awaits approval. */
    private fun startAddition(nickname: String = "הטלפון השני", number: String = "0502222222"): DeviceRoutes.Flow {
        compose.signInOnUnknownPhone(host)
        compose.awaitText("הוספת מכשיר נוסף")
        compose.click("הוספת מכשיר נוסף")
        compose.onNodeWithText("כינוי לטלפון החדש").performTextInput(nickname)
        compose.onNodeWithText("מספר הטלפון הראשי (+9725XXXXXXXX)").performTextInput(number)
        compose.click("המשך")
        compose.advanceUntil("pairing code issued") { host.devices.flows.values.singleOrNull()?.pairingCode != null }
        return host.devices.flows.values.single()
    }

    /** The trusted phone approves; once the app awaits the flash call, the gateway rings this phone. */
    private fun approveAndRing(flow: DeviceRoutes.Flow) {
        host.devices.approveFromOtherDevice(flow.requestId)
        compose.advanceUntil("flash call awaited") { flow.status == "PHONE_VERIFICATION_PENDING" && compose.shows("מתבצע אימות למספר הטלפון הראשי") }
        PhoneStandIns.flashCall(compose.activity, host.state.gatewayPhone)
    }

    // The server's routes are offered; the addition can be switched mid-flow to replacing a phone.
    @Test fun routeSwitchesFromAdditionToReplacement() {
        compose.signInOnUnknownPhone(host)
        compose.awaitText("החלפת מכשיר קיים")
        compose.click("הוספת מכשיר נוסף")
        compose.awaitText("כינוי לטלפון החדש")
        compose.click("למעשה רציתי להחליף טלפון — הישן זמין")
        compose.awaitText("החלפת טלפון")
        compose.awaitText("$OTHER_PHONE_NAME · $PHONE") // the old phones come from the server after the switch
        compose.click("$OTHER_PHONE_NAME · $PHONE")
        compose.click("המשך עם הטלפון שנבחר")
        // The old phone was said to be available: its reasons are offered, not those of a lost phone.
        compose.awaitText("עברתי לטלפון חדש")
        assertFalse(compose.shows("הטלפון אבד"))
    }

    // An open addition is switched to replacing a lost phone: the server cancels the request and
    // the replacement opens on the old phones.
    @Test fun openAdditionSwitchesToReplacement() {
        val flow = startAddition()
        compose.awaitText("ביטול הבקשה")
        compose.click("למעשה רציתי להחליף טלפון — הישן אינו זמין")
        compose.awaitText("$OTHER_PHONE_NAME · $PHONE")
        assertEquals("CANCELLED", flow.status)
        compose.click("$OTHER_PHONE_NAME · $PHONE")
        compose.click("המשך עם הטלפון שנבחר")
        compose.awaitText("הטלפון אבד")
    }

    // An invalid number is refused; then the trusted phone approves, the flash call verifies
    // the number, the new phone joins the account with its own key and keeps the session it got.
    @Test fun extraPhoneJoinsAccountAfterApprovalAndFlashCall() {
        compose.signInOnUnknownPhone(host)
        compose.awaitText("הוספת מכשיר נוסף")
        compose.click("הוספת מכשיר נוסף")
        compose.onNodeWithText("כינוי לטלפון החדש").performTextInput("הטלפון השני")
        compose.onNodeWithText("מספר הטלפון הראשי (+9725XXXXXXXX)").performTextInput("0721234567")
        compose.click("המשך")
        compose.awaitText("מספר הטלפון אינו תקין")
        assertTrue(host.devices.flows.isEmpty())
        compose.onNodeWithText("אישור").performClick()
        compose.onNodeWithText("מספר הטלפון הראשי (+9725XXXXXXXX)").performTextClearance()
        compose.onNodeWithText("מספר הטלפון הראשי (+9725XXXXXXXX)").performTextInput("0502222222")
        compose.click("המשך")
        compose.advanceUntil("pairing code issued") { host.devices.flows.values.singleOrNull()?.pairingCode != null }
        val flow = host.devices.flows.values.single()
        assertEquals("+972502222222", flow.phone)
        assertEquals(OTHER_PHONE_ID, flow.otherDeviceId)
        approveAndRing(flow)
        compose.awaitText("נוסף בהצלחה לחשבונך", substring = true)

        val added = host.state.devices.getValue(thisPhone)
        assertEquals("הטלפון השני", added.description)
        assertEquals(CryptoManager.getPublicKey(), added.publicKey)
        assertTrue("+972502222222" in host.state.accounts.getValue("u1").phones)
        assertTrue(host.state.devices.containsKey(OTHER_PHONE_ID))
        compose.onNodeWithText("המשך").performClick()
        assertEquals(added.trustedDeviceToken, AuthRepository.getTrustedDeviceToken(compose.activity))
        val notices = shadowOf(compose.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertTrue(notices.any { it.extras.getCharSequence("android.text")?.contains("הטלפון השני") == true })
    }

    // The pairing code the trusted phone asks for is shown here for as long as the approval
    // is awaited (the screen's status polls run every 3 s).
    @Test fun pairingCodeStaysShownWhileApprovalAwaited() {
        val flow = startAddition()
        compose.awaitText(flow.pairingCode!!)
        compose.advanceUntil("status polled") { compose.shows("ביטול הבקשה") }
        compose.awaitText(flow.pairingCode!!)
    }

    // The old phone is lost; "other" needs its details; the flash call verifies the account's
    // number, the security wait holds the completion until the stand-in's clock passes it, and the
    // new phone takes the old one's place.
    @Test fun replacementWithoutOldPhoneCompletesAfterSecurityWait() {
        compose.signInOnUnknownPhone(host)
        compose.awaitText("החלפת מכשיר קיים")
        compose.click("החלפת מכשיר קיים")
        // The old phones are fetched from the server after the click: wait for their list.
        compose.awaitText("$OTHER_PHONE_NAME · $PHONE")
        compose.click("$OTHER_PHONE_NAME · $PHONE")
        compose.click("המשך עם הטלפון שנבחר")
        compose.click("הטלפון הישן אינו זמין")
        compose.click("אחר")
        compose.click("המשך")
        compose.awaitText("יש לפרט את סיבת ההחלפה.")
        compose.onNodeWithText("אישור").performClick()
        compose.onNodeWithText("פירוט סיבת ההחלפה").performTextInput("נפל לים")
        compose.click("המשך")
        compose.onNodeWithText("כינוי לטלפון החדש").performTextInput("הטלפון החדש")
        compose.click("המשך לאימות החלפת המכשיר")
        compose.advanceUntil("flash call awaited") {
            host.devices.flows.values.singleOrNull()?.status == "PHONE_VERIFICATION_PENDING" && compose.shows("שיחת אימות קצרה", substring = true)
        }
        val flow = host.devices.flows.values.single()
        assertEquals(false, flow.oldDeviceAvailable)
        assertEquals("OTHER", flow.reason)
        assertEquals("נפל לים", flow.reasonDetails)
        PhoneStandIns.flashCall(compose.activity, host.state.gatewayPhone)
        compose.awaitText("המתנת אבטחה עד", substring = true)
        assertTrue(host.state.devices.containsKey(OTHER_PHONE_ID))

        host.devices.advanceClock(DeviceRoutes.DAY_MS + 1_000)
        compose.click("בדיקת מצב הבקשה")
        compose.awaitText("הוחלף בהצלחה", substring = true)
        assertFalse(host.state.devices.containsKey(OTHER_PHONE_ID))
        assertEquals("הטלפון החדש", host.state.devices.getValue(thisPhone).description)
    }

    // The request is saved; after the app restarts (its memory gone) the screen comes back
    // on its own and follows the same request through approval and flash call to its completion.
    @Test fun savedAdditionResumesAfterRestart() {
        val flow = startAddition()
        compose.awaitText("ביטול הבקשה")
        compose.activity.viewModelStore.clear()
        compose.activityRule.scenario.recreate()
        compose.awaitText("הוספת טלפון לחשבון")
        approveAndRing(flow)
        compose.awaitText("נוסף בהצלחה לחשבונך", substring = true)
    }

    // A rejection on the trusted phone is shown with its reason; asking again issues a new pairing
    // code, and the new approval moves the request on.
    @Test fun rejectedApprovalCanBeAskedAgain() {
        val flow = startAddition()
        val firstCode = flow.pairingCode
        host.devices.rejectFromOtherDevice(flow.requestId, "לא מכיר את המכשיר")
        compose.awaitText("לא מכיר את המכשיר", substring = true)
        compose.click("בקשת אישור נוספת מהטלפון המאשר")
        compose.advanceUntil("new pairing code") { flow.status == "EXISTING_DEVICE_APPROVAL_PENDING" }
        assertNotEquals(firstCode, flow.pairingCode)
        host.devices.approveFromOtherDevice(flow.requestId)
        compose.advanceUntil("flash call requested") { flow.status == "PHONE_VERIFICATION_PENDING" }
    }

    // Cancelling (after confirming) ends the request on the server and forgets it here.
    @Test fun cancelledAdditionEndsRequest() {
        val flow = startAddition()
        compose.awaitText("ביטול הבקשה")
        compose.click("ביטול הבקשה")
        compose.onNodeWithText("לבטל את הבקשה?").assertExists()
        compose.onNodeWithText("אישור").performClick()
        compose.advanceUntil("request cancelled") { flow.status == "CANCELLED" }
        compose.awaitText("בקשת הוספת המכשיר בוטלה.")
        assertNull(host.state.devices[thisPhone])
    }
}
