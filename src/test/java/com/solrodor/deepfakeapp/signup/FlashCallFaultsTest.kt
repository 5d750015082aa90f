/*
 * Checks that registration's phone check fails without creating an account when no call comes from
 * the gateway within the server's window, or when the server refuses before any call. The order-0
 * rule replaces the start-registration route. Each start records a flash call in host.state and
 * answers with an expiry two seconds ahead. The startFails flag turns that route into a 503
 * refusal. Each test grants permissions, opens the form, submits it, then checks the message shown
 * and the server's flash calls, its accounts and the pending continuation.
 */
package com.solrodor.deepfakeapp.signup

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.BackendStub
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The phone check's faults before register-full: no call or a call from another number within the
 * server's window, and the server refusing before the call. The server's start answer here gives a
 * 2-s window (the app waits until the server's expiry when it is earlier than its own 20 s).
 */
@RunWith(RobolectricTestRunner::class)
class FlashCallFaultsTest {
    /**
     * The route reads this on every start request, so a test can switch it between submits; it
     * stays false until serverRefusalsBeforeTheCallAreShown sets it.
     */
    private var startFails = false

    /**
     * Order 0 puts this host rule, with its route, in place before the order-1 rule launches
     * LandingActivity.
     */
    @get:Rule(order = 0) val host = AppHost { state ->
        route("POST", "phone-verification/start-registration") { req ->
            if (startFails) return@route BackendStub.Reply(503, mapOf("success" to false, "code" to "UNAVAILABLE", "message" to "שירות האימות אינו זמין כעת"))
            // The call takes the request's phone_number and device_id, plus two fresh ids from
            // state.newId().
            val call = BackendState.FlashCall(state.newId(), req.body.get("phone_number").asString, req.body.get("device_id").asString,
                state.newId(), "REGISTRATION")
            // Keyed by request id, so the tests can later look for a confirmed call, or find the
            // map empty when no start went through.
            state.flashCalls[call.requestId] = call
            // expires_at is a millisecond timestamp sent as a string, 2 000 ms from now. Per the
            // class comment, the no-call case ends within about 2 s instead of the app's own 20 s.
            BackendStub.Reply(200, mapOf("success" to true, "request_id" to call.requestId, "nonce" to call.nonce,
                "phone_number" to call.phone, "gateway_phone_number" to state.gatewayPhone,
                "expires_at" to (System.currentTimeMillis() + 2_000L).toString()))
        }
    }
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    /**
     * Runs before each test, granting permissions first so that submitting does not stop on the
     * permission onboarding.
     */
    @Before fun openForm() {
        grantAllCriticalPermissions()
        compose.onNodeWithText("הרשמה").performClick()
    }

    @Test fun callFromAnotherNumberOrNoCallFailsTheCheck() {
        compose.submitForm()
        compose.waitForText("מתבצעת בדיקת אימות")
        // The ring comes from a number other than state.gatewayPhone, so it confirms nothing and
        // the check runs out.
        PhoneStandIns.flashCall(app, "+972500000098")
        compose.waitForText("אימות מספר הטלפון לא הושלם. נסה שוב.")
        compose.onNodeWithText("אישור").performClick()

        // The gateway's call after the window confirms nothing.
        PhoneStandIns.flashCall(app, host.state.gatewayPhone)
        // Idling the main looper runs any work the receiver posted, and the sleep gives background
        // work time to finish before the three checks.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        Thread.sleep(500)
        assertTrue(host.state.flashCalls.values.none { it.confirmed })
        // No continuation is kept, so a later return to the app cannot resume this failed
        // registration.
        assertNull(IncomingCallReceiver.readPendingRegistrationContinuation(app))
        assertTrue(host.state.accounts.isEmpty())
    }

    @Test fun serverRefusalsBeforeTheCallAreShown() {
        // An account already holds the form's EMAIL, so the first submit is refused with the
        // already-registered message.
        host.state.accounts["u1"] = BackendState.Account("u1", EMAIL, "pw")
        compose.submitForm()
        compose.waitForText("כתובת הדוא\"ל כבר רשומה במערכת.")
        compose.onNodeWithText("אישור").performClick()

        // The second submit uses a new e-mail, so it gets past that refusal and reaches the start
        // route, which now answers 503. Both the general heading and the server's own message must
        // show.
        startFails = true
        compose.submitForm(email = "dana.k@example.com")
        compose.waitForText("לא ניתן להשלים את ההרשמה")
        compose.waitForText("שירות האימות אינו זמין כעת")
        // No start succeeded in this test, so the route never stored a flash call.
        assertTrue(host.state.flashCalls.isEmpty())
    }
}
