/*
 * Drives a full sign-up against the server state in host, and checks what registration leaves on
 * the server and on this phone. Permissions are granted before each test, so submitting goes
 * straight to the phone check. The shared signUp, submitForm and ringFromGateway helpers drive the
 * form and the gateway's call. Afterwards the tests inspect host.state (accounts, devices, flash
 * calls, outbox) and host.registration's transfers. They also check the app's stores:
 * SessionManager, AuthRepository and IncomingCallReceiver's pending continuation.
 */
package com.solrodor.deepfakeapp.signup

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The phone checked by the gateway's flash call, register-full storing the user and
 * this phone as a trusted device, the verified phone kept across a restart, the device transfer of
 * a phone that belongs to another device, and register-full's refusals.
 */
@RunWith(RobolectricTestRunner::class)
class PhoneCheckTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    /**
     * Runs before each test, so that "המשך" leads to the phone check rather than the permission
     * onboarding.
     */
    @Before fun grant() = grantAllCriticalPermissions()

    @Test fun verifiedPhoneRegistersTheUserAndThisTrustedDevice() {
        compose.signUp(host, email = "Dana@Example.com", description = "הטלפון של דנה")

        val account = host.state.accounts.values.single()
        // One list comparison checks name, e-mail, national id and the single verified phone
        // together.
        assertEquals(listOf(NAME, EMAIL, NATIONAL_ID, "+972501234567"),
            listOf(account.fullName, account.email, account.nationalId, account.phones.single()))
        // The device is looked up by this phone's own device id. That shows this phone was
        // enrolled, and the next check ties it to the new account.
        val device = host.state.devices.getValue(DeviceIdentityProvider.getOrCreateDeviceId(app))
        assertEquals(account.userId, device.userId)
        assertEquals("הטלפון של דנה", device.description)
        // The app keeps the server's user id, verified phone and device token. The token must
        // equal the one the server stored for this device.
        assertEquals(account.userId, SessionManager.getUserId(app))
        assertEquals("+972501234567", AuthRepository.getTrustedPhoneNumber(app))
        assertEquals(device.trustedDeviceToken, AuthRepository.getTrustedDeviceToken(app))
        // After a finished register-full, no continuation is left that the receiver could resume.
        assertNull("the finished registration is not resumed", IncomingCallReceiver.readPendingRegistrationContinuation(app))
    }

    @Test fun phoneVerifiedBeforeARestartIsNotCheckedAgain() {
        compose.onNodeWithText("הרשמה").performClick()
        compose.submitForm()
        compose.ringFromGateway(host)
        // The activity is recreated after the gateway's call confirms the phone but before the
        // form is finished, as a restart would do.
        compose.activityRule.scenario.recreate()

        compose.onNodeWithText("הרשמה").performClick()
        compose.waitForText("מספר הטלפון כבר אומת")
        // The phone field shows the verified number and cannot be edited.
        compose.onNodeWithText(PHONE).assertIsNotEnabled()
        // With no new phone entered, the form moves on to the contacts step without another flash
        // call.
        compose.submitForm(phone = null)
        compose.waitForText("אנשי קשר לאימות")
        // Exactly one account, with exactly one phone: the number verified before the restart.
        assertEquals("+972501234567", host.state.accounts.values.single().phones.single())
    }

    @Test fun phoneOfAnotherDeviceOffersATransfer() {
        // Another account already owns +972501234567 and has a device. Submitting that phone
        // therefore offers a transfer instead of starting a flash call.
        host.state.accounts["u-old"] = BackendState.Account("u-old", "old@example.com", "pw", "ישן", "222222222", mutableListOf("+972501234567"))
        host.state.devices["dev-old"] = BackendState.Device("dev-old", "u-old", "key")
        compose.onNodeWithText("הרשמה").performClick()
        compose.submitForm()
        compose.waitForText("מכשיר זה כבר משויך למשתמש אחר")
        compose.waitForText("ניתן לבקש להעביר אותו למכשיר זה")
        compose.onNodeWithText("התחל העברה").performClick()
        compose.waitForText("בקשת העברת המכשיר נשלחה")
        compose.waitForText("הבקשה נשלחה לאישור בעל המספר במכשיר הקודם.")
        // The transfer request is keyed by phone number and carries the new e-mail and this
        // phone's device id.
        val request = host.registration.transfers.getValue("+972501234567")
        assertEquals(EMAIL to DeviceIdentityProvider.getOrCreateDeviceId(app), request.email to request.deviceId)
        // Exactly one message goes to the previous owner's address.
        assertEquals(1, host.state.outbox.getValue("old@example.com").size)

        compose.onNodeWithText("אישור").performClick()
        // Submitting again while the request is open shows that it is pending; no flash call is
        // started.
        compose.submitForm(name = null, email = null, nationalId = null, phone = null)
        compose.waitForText("בקשת העברה ממתינה")
        assertTrue("no flash call while the transfer waits", host.state.flashCalls.isEmpty())
    }

    // register-full refuses: a verification the server no longer knows is dropped and checked anew;
    // a device enrolled under another key is sent to sign in and replace the phone there.
    @Test fun registerFullRefusalsAreExplained() {
        compose.onNodeWithText("הרשמה").performClick()
        compose.submitForm()
        compose.ringFromGateway(host)
        // Clearing flashCalls after the gateway's call makes the server forget the verification.
        // register-full then refuses, and the app drops its stored continuation.
        host.state.flashCalls.clear()
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("נדרש אימות מספר טלפון מחדש")
        assertNull(IncomingCallReceiver.readPendingRegistrationContinuation(app))
        compose.onNodeWithText("אישור").performClick()

        val deviceId = DeviceIdentityProvider.getOrCreateDeviceId(app)
        // This phone's device id is now registered under another user and key, so the next
        // register-full refuses with the phone-replacement message.
        host.state.devices[deviceId] = BackendState.Device(deviceId, "u-other", "another-key")
        compose.submitForm(name = null, email = null, nationalId = null, phone = null)
        compose.ringFromGateway(host)
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("נדרשת החלפת טלפון ושחזור זהות")
        compose.onNodeWithText("אישור").performClick()
        // Confirming starts LandingActivity from the application with open_login set to true,
        // which sends the user to sign in there.
        val signIn = shadowOf(app).nextStartedActivity
        assertEquals(LandingActivity::class.java.name, signIn.component?.className)
        assertTrue(signIn.getBooleanExtra("open_login", false))
        // Neither refusal created an account.
        assertTrue("nobody registered", host.state.accounts.isEmpty())
    }
}
