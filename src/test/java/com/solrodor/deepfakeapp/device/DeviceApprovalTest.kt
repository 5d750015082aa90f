package com.solrodor.deepfakeapp.device

import android.app.Activity
import android.app.KeyguardManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.profile.openFromMenu
import com.solrodor.deepfakeapp.stubs.DeviceRoutes
import com.solrodor.deepfakeapp.ui.LandingActivity
import com.solrodor.deepfakeapp.whatsapp.signInUser
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** On the account's trusted phone, approving or rejecting a new phone from the profile area. */
@RunWith(RobolectricTestRunner::class)
class DeviceApprovalTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    private val codeField = "קוד ההתאמה המוצג בטלפון החדש"

    /** Signs in on this (trusted, lock-screen protected) phone and opens ☰ → "אישור מכשיר חדש"; returns its device id. */
    private fun openApproval(): String {
        compose.signInUser(host)
        shadowOf(compose.activity.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        compose.openFromMenu("אישור מכשיר חדש")
        compose.awaitText(codeField)
        return DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)
    }

    private fun newPhoneAsks(approver: String) = host.devices.requestAdditionFromNewDevice("u1", approver, "הטלפון של יואב", "+972503333333")

    private fun verify(code: String) {
        compose.onNodeWithText(codeField).performTextClearance()
        compose.onNodeWithText(codeField).performTextInput(code)
        compose.click("אימות קוד ההתאמה")
    }

    /** Confirms the verified request and answers the lock-screen credential prompt with [resultCode]. */
    private fun confirmWithLockScreen(resultCode: Int) {
        compose.click("אישור")
        val shadow = shadowOf(compose.activity)
        compose.advanceUntil("credential prompt") { shadow.peekNextStartedActivityForResult() != null }
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, resultCode, null)
    }

    // Requests that arrive while the screen is open show up by its polling, an
    // addition and a replacement of this phone, each with the requesting device's details.
    @Test fun pendingRequestsAppearWhileScreenIsOpen() {
        val me = openApproval()
        compose.awaitText("אין כרגע בקשות ממתינות להוספה או להחלפה של מכשיר בחשבון.")
        newPhoneAsks(me)
        host.devices.flows["r2"] = DeviceRoutes.Flow("DEVICE_REPLACEMENT", "r2", "t2", "u1", "new-2", "", "טלפון חלופי", "+972541234567",
            "Galaxy S24", "OLD_DEVICE_APPROVAL_PENDING", otherDeviceId = me, pairingCode = "123456", expiresAtMs = host.devices.now() + 60_000)
        compose.awaitText("בקשה להוספת מכשיר")
        compose.awaitText("המכשיר המבקש: הטלפון של יואב · Pixel")
        compose.awaitText("מספר הטלפון: *********3333")
        compose.awaitText("בקשה להחלפת מכשיר")
        compose.awaitText("המכשיר המבקש: טלפון חלופי · Galaxy S24")
        compose.awaitText("קוד התאמה בן 6 תווים")
    }

    // A wrong pairing code is refused; the right one shows the request, and the approval,
    // confirmed with the lock screen, is signed with this phone's key and moves the new phone on.
    @Test fun approvalWithPairingCodeAndLockScreen() {
        val flow = newPhoneAsks(openApproval())
        verify(if (flow.pairingCode == "000000") "111111" else "000000")
        compose.awaitText("קוד ההתאמה שגוי או שפג תוקפו.")
        assertEquals("EXISTING_DEVICE_APPROVAL_PENDING", flow.status)
        verify(flow.pairingCode!!)
        compose.awaitText("אישור הוספת מכשיר")
        compose.awaitText("האם לאשר את המכשיר \"הטלפון של יואב\" בחשבונך?")
        confirmWithLockScreen(Activity.RESULT_OK)
        compose.awaitText("הבקשה אושרה. המכשיר החדש ימשיך בתהליך.")
        assertEquals("EXISTING_DEVICE_APPROVED", flow.status)
        compose.onNodeWithText("סגור").performClick()
        compose.awaitText(codeField)
    }

    // A cancelled lock-screen prompt decides nothing: the request stays pending and can
    // still be approved.
    @Test fun cancelledCredentialDecidesNothing() {
        val flow = newPhoneAsks(openApproval())
        verify(flow.pairingCode!!)
        compose.awaitText("אישור הוספת מכשיר")
        confirmWithLockScreen(Activity.RESULT_CANCELED)
        compose.awaitText("אימות נעילת המכשיר בוטל. הבקשה לא אושרה ולא נדחתה.")
        assertEquals("EXISTING_DEVICE_APPROVAL_PENDING", flow.status)
        confirmWithLockScreen(Activity.RESULT_OK)
        compose.awaitText("הבקשה אושרה. המכשיר החדש ימשיך בתהליך.")
        assertEquals("EXISTING_DEVICE_APPROVED", flow.status)
    }

    // A rejection, with the reason typed in its dialog, fails the new phone's request.
    // (A text field in an AlertDialog settles under Robolectric only on a narrow screen.)
    @Test @Config(qualifiers = "w320dp-h891dp") fun rejectionWithReason() {
        val flow = newPhoneAsks(openApproval())
        verify(flow.pairingCode!!)
        compose.awaitText("דחיית הבקשה")
        compose.click("דחיית הבקשה")
        compose.onNodeWithText("סיבת הדחייה – לא חובה").performTextInput("לא מוכר לי")
        compose.onNode(hasText("דחייה") and hasAnyAncestor(isDialog())).performClick()
        compose.awaitText("הבקשה נדחתה.")
        assertEquals("FAILED", flow.status)
        assertEquals("לא מוכר לי", flow.failureReason)
    }
}
