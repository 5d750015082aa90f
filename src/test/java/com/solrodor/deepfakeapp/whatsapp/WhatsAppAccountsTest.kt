package com.solrodor.deepfakeapp.whatsapp

import android.content.Intent
import android.content.pm.PackageInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.profile.openFromMenu

import com.solrodor.deepfakeapp.profile.waitForText
import com.solrodor.deepfakeapp.stubs.WhatsAppRoutes
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The WhatsApp menu, linking a WhatsApp account, and the devices of the accounts. */
@RunWith(RobolectricTestRunner::class)
class WhatsAppAccountsTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    private val app get() = RuntimeEnvironment.getApplication()

    // WhatsApp itself is outside: installed as a package, its chat is the intent the app starts.
    @Before fun installWhatsApp() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.whatsapp" })
    }

    /** Waits for the app to open WhatsApp and returns the message it prefilled (as WhatsApp shows it). */
    private fun openedWhatsAppMessage(): Pair<Intent, String> {
        var opened: Intent? = null
        compose.waitUntil(15_000) { opened = shadowOf(app).nextStartedActivity; opened != null }
        return opened!! to opened!!.data!!.getQueryParameter("text")!!
    }

    private fun thisDeviceId() = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)

    private fun openMenuRow(row: String) {
        compose.openFromMenu("וואטסאפ")
        compose.waitForText("קישור חשבון וואטס אפ למכשיר")
        compose.waitForText("מכשירים לחשבונות וואטסאפ")
        compose.onNodeWithText(row).performClick()
    }

    private fun startLinking() {
        compose.signInUser(host)
        openMenuRow("קישור חשבון וואטס אפ למכשיר")
        compose.waitForText("בחירת מספר טלפון")
        compose.onNodeWithText(PHONE).assertExists()
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("ללחוץ על \"שלח\"", substring = true)
        compose.onNodeWithText("אישור").performClick()
    }

    // Menu -> link an account: the verified number is offered, WhatsApp opens with the
    // request's message, the user sends it, the app completes with the number key's signature
    // (the stand-in verifies it) and the account waits for the e-mail confirmation.
    @Test fun linksAccountAfterMessageIsSent() {
        startLinking()
        val (intent, message) = openedWhatsAppMessage()
        assertEquals("com.whatsapp", intent.`package`)
        assertEquals("972541234567", intent.data!!.path!!.trim('/'))
        host.whatsApp.observeMessage(PHONE, message)
        compose.waitForText("האימות הצליח")
        compose.waitForIdle()
        val account = host.whatsApp.accounts.values.single()
        assertEquals(PHONE to "u1", account.phone to account.userId)
        assertEquals(thisDeviceId(), account.devices.single().deviceId)
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("מכשירים לחשבונות וואטסאפ")
    }

    // An enrolment whose time runs out before the message is sent links nothing; the picker returns.
    @Test fun expiredEnrolmentLinksNothingAndReopensPicker() {
        startLinking()
        val (_, message) = openedWhatsAppMessage()
        val request = host.whatsApp.requests.values.single()
        host.whatsApp.expire(request.requestId)
        // The screen asks for the request's status every 1.5 s of the Compose clock.
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForText("בחירת מספר טלפון")
        host.whatsApp.observeMessage(PHONE, message)
        assertEquals("EXPIRED", request.status)
        assertTrue(host.whatsApp.accounts.isEmpty())
    }

    // The message sent from another WhatsApp number fails the request; the failure dialog's
    // button starts a fresh enrolment, which opens WhatsApp again with the new request.
    @Test fun messageFromOtherNumberFailsAndRetryStartsAgain() {
        startLinking()
        val (_, message) = openedWhatsAppMessage()
        host.whatsApp.observeMessage("+972529999999", message)
        compose.waitForText("אימות WhatsApp נכשל. חזור ל־VeriFro כדי לנסות שנית")
        compose.waitForIdle()
        assertTrue(host.whatsApp.accounts.isEmpty())
        compose.onNodeWithText("אישור").performClick()
        val (_, second) = openedWhatsAppMessage()
        val fresh = host.whatsApp.requests.values.single { it.status == "PENDING_OBSERVATION" }
        assertTrue(second.endsWith(fresh.requestId))
    }

    // A pending enrolment outlives a restart: signed in again, the link screen waits for the same
    // request (no new one, no picker) and completes once the message is sent.
    @Test fun pendingEnrolmentResumesAfterRestart() {
        startLinking()
        val (_, message) = openedWhatsAppMessage()
        compose.activityRule.scenario.recreate()
        compose.signInUser(host)
        openMenuRow("קישור חשבון וואטס אפ למכשיר")
        compose.waitForText("PENDING_OBSERVATION")
        host.whatsApp.observeMessage(PHONE, message)
        compose.mainClock.advanceTimeBy(1_500)
        compose.waitForText("האימות הצליח")
        compose.waitForIdle()
        assertEquals(1, host.whatsApp.requests.size)
        assertEquals(thisDeviceId(), host.whatsApp.accounts.values.single().devices.single().deviceId)
    }

    // Devices of the accounts: the account's devices are listed, this device is added to it
    // (start, message, signed completion) and shows as waiting for the e-mail confirmation.
    @Test fun addsThisDeviceToLinkedAccount() {
        val account = WhatsAppRoutes.Account("acc1", "u1", PHONE)
        account.devices += WhatsAppRoutes.Device("b0", "other-device", "הטלפון הישן", "Pixel", "-", verificationStatus = "VERIFIED")
        host.whatsApp.accounts["acc1"] = account
        compose.signInUser(host)
        openMenuRow("מכשירים לחשבונות וואטסאפ")
        compose.waitForText("הטלפון הישן")
        compose.onNodeWithText("מאומת").assertExists()
        compose.onNodeWithText("הוסף מכשיר נוסף").performClick()
        compose.waitForText("הוספת מכשיר")
        compose.onNodeWithText(PHONE).performClick()
        compose.waitForText("ניתן לשייך מכשיר רק", substring = true)
        compose.onNodeWithText("אישור").performClick()
        val (_, message) = openedWhatsAppMessage()
        host.whatsApp.observeMessage(PHONE, message)
        compose.waitForText("האימות הצליח")
        compose.waitForIdle()
        assertEquals(listOf("other-device", thisDeviceId()), account.devices.map { it.deviceId })
        // (a touch on this dialog, shown while the list refreshes, is sometimes lost under Robolectric)
        compose.onNodeWithText("אישור").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForText("(הטלפון הנוכחי)")
        compose.onNodeWithText("בהמתנה לאימות במייל").assertExists()
    }

    // Removing this device from an account asks for the e-mail confirmation (the removal request),
    // not for the add-device dialogs.
    @Test fun removingThisDeviceRequestsEmailConfirmation() {
        val account = askToRemoveThisDevice()
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("בקשת הסרה נשלחה לדוא\"ל")
        assertEquals(listOf(true, false), account.devices.map { it.removalPending })
    }

    // A removal the server refuses, as this device is no longer in the account, closes the
    // dialog with the failure.
    @Test fun refusedRemovalIsShown() {
        askToRemoveThisDevice().devices.removeAt(0)
        compose.onNodeWithText("אישור").performClick()
        compose.waitForText("הפעולה לא הושלמה")
    }

    /** This device and another in one account; the removal dialog of this device is open. */
    private fun askToRemoveThisDevice(): WhatsAppRoutes.Account {
        compose.signInUser(host)
        val account = WhatsAppRoutes.Account("acc1", "u1", PHONE)
        account.devices += WhatsAppRoutes.Device("b1", thisDeviceId(), "הטלפון שלי", "Pixel", "-", verificationStatus = "VERIFIED")
        account.devices += WhatsAppRoutes.Device("b0", "other-device", "הטלפון הישן", "Pixel", "-", verificationStatus = "VERIFIED")
        host.whatsApp.accounts["acc1"] = account
        openMenuRow("מכשירים לחשבונות וואטסאפ")
        compose.waitForText("(הטלפון הנוכחי)")
        compose.onAllNodesWithText("מחק מכשיר")[0].performClick()
        compose.waitForText("הסרת מכשיר")
        compose.waitForIdle()
        return account
    }
}
