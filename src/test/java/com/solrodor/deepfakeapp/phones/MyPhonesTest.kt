package com.solrodor.deepfakeapp.phones

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.profile.PHONE
import com.solrodor.deepfakeapp.profile.openFromMenu
import com.solrodor.deepfakeapp.profile.signIn
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.MyPhonesRoutes
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.ui.LandingActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBiometricPrompt
import java.security.KeyPairGenerator
import java.util.Base64
import java.util.concurrent.TimeUnit

/**
 * My phones in the profile area, from the start (sign in, ☰ → "הטלפונים שלי", or the
 * `deepfakeapp://my-phones` link) against the my-phones stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w320dp-h891dp")
class MyPhonesTest {
    @get:Rule(order = 0) val host = AppHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<LandingActivity>()

    // The activity closes only with the Compose clock running again.
    @After fun restoreClock() { compose.mainClock.autoAdvance = true }

    private val deviceId get() = DeviceIdentityProvider.getOrCreateDeviceId(compose.activity)
    private val binds get() = host.phones.bindings.values

    /** Signs in and opens my phones from the ☰ menu; the Compose clock then moves only as [waitFor] moves it. */
    private fun openMyPhones(before: () -> Unit = {}) {
        compose.signIn(host, before)
        compose.openFromMenu("הטלפונים שלי")
        compose.mainClock.autoAdvance = false
        waitText("0541234567")
    }

    // The screen's 20-s verification timeout runs on the Compose clock, the view-model's polling on the
    // main looper: advance the looper and let the clock follow by frames only.
    private fun waitFor(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            if (System.currentTimeMillis() > end) {
                throw AssertionError("timeout: $what; the screen shows: " + screen()).also { println(it.message) }
            }
            shadowOf(Looper.getMainLooper()).idleFor(200, TimeUnit.MILLISECONDS)
            compose.mainClock.advanceTimeBy(16)
            Thread.sleep(20)
        }
    }

    private fun settle() = repeat(4) {
        shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS)
        compose.mainClock.advanceTimeBy(16)
    }

    private fun type(text: String) {
        waitFor("a text field") { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput(text)
        settle()
    }

    private fun screen() = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text))
        .fetchSemanticsNodes().flatMap { it.config[SemanticsProperties.Text] }.joinToString(" | ")

    private fun waitText(text: String) = waitFor("\"$text\"") {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(text: String) {
        waitText(text)
        // Rows of the screen are scrolled to first; buttons of a dialog are not in a scrolling list.
        compose.onAllNodesWithText(text)[0].apply { runCatching { performScrollTo() } }.performClick()
        settle()
    }

    private fun clickInDialog(text: String) {
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
        settle()
    }

    private fun typeNumber(number: String) {
        waitText("05XXXXXXXX")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput(number)
        settle()
        clickInDialog("אישור")
    }

    /** The gateway's flash call as the phone receives it, once the stand-in has placed one. */
    private fun ringFromGateway() {
        waitFor("flash call placed") { host.state.flashCalls.values.any { !it.confirmed } }
        // The call is matched only once the phone has stored the request it waits for.
        val waiting = compose.activity.getSharedPreferences("phone_verification_state", 0)
        waitFor("phone waiting") { host.state.flashCalls.values.any { !it.confirmed && it.requestId == waiting.getString("request_id", null) } }
        PhoneStandIns.flashCall(compose.activity, host.state.gatewayPhone)
    }

    /** The final confirmation on this phone: pressed on the request until [done], unless the flow's status polling has already run it. */
    private fun confirmFinallyUntil(what: String, done: () -> Boolean) = waitFor(what) {
        val button = compose.onAllNodesWithText("\u05d0\u05d9\u05e9\u05d5\u05e8 \u05e1\u05d5\u05e4\u05d9 \u05de\u05d4\u05de\u05db\u05e9\u05d9\u05e8")
        done().also { if (!it && button.fetchSemanticsNodes().isNotEmpty()) button[0].performClick() }
    }

    private fun request(phone: String): MyPhonesRoutes.BindingRequest =
        host.phones.requests.values.single { it.phone == phone }

    // The device card shows this phone (model, its number) and saves the edited description.
    @Test fun deviceCardSavesDescription() {
        openMyPhones()
        waitText("Pixel")
        click("✎")
        type("טלפון העבודה")
        click("✓")
        waitFor("saved") { host.state.devices[deviceId]!!.description == "טלפון העבודה" }
        waitText("טלפון העבודה")
    }

    // Through the link the call overlay's add-number button opens: the add dialog, the device
    // signature, the gateway's flash call, the final confirmation, the number bound to this phone.
    @Test fun myPhonesLinkAddsNumberByFlashCall() {
        compose.signIn(host)
        compose.mainClock.autoAdvance = false
        // The link reaches the running (singleTop) activity; its launch intent is put back after,
        // as Robolectric finishes the activity by it.
        val launched = compose.activity.intent
        compose.runOnUiThread {
            LandingActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }
                .invoke(compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse("deepfakeapp://my-phones")))
            compose.activity.intent = launched
        }
        typeNumber("052-1234567")
        ringFromGateway()
        waitText("מספר הטלפון אומת")
        clickInDialog("סגירה")
        confirmFinallyUntil("bound") { binds.any { it.phone == "+972521234567" && it.deviceId == deviceId } }
        waitText("0521234567")
        assertEquals("COMPLETED", request("+972521234567").status)
    }

    // A number detected in a call is started from its card (device signature, flash call placed
    // to it), then deleted from the card.
    @Test fun detectedNumberIsStartedAndDeleted() {
        openMyPhones { host.phones.detectCallFromNumber("u1", deviceId, "+972504444444") }
        click("התחל אימות")
        waitFor("flash call to the number") { host.state.flashCalls.values.any { it.phone == "+972504444444" } }
        assertEquals("FLASH_CALL_PENDING", request("+972504444444").status)
        click("מחק")
        waitText("מחיקת בקשה")
        clickInDialog("מחק")
        waitFor("cancelled") { request("+972504444444").status == "CANCELLED" }
    }

    // A detected number waiting for its final confirmation is bound from its card only once the
    // owner passes the biometric prompt.
    @Test fun detectedNumberFinalConfirmationAsksTheOwner() {
        openMyPhones { host.phones.issueFinal(host.phones.detectCallFromNumber("u1", deviceId, "+972504444444")) }
        click("\u05d0\u05d9\u05e9\u05d5\u05e8 \u05e1\u05d5\u05e4\u05d9 \u05de\u05d4\u05de\u05db\u05e9\u05d9\u05e8")
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertEquals("FINAL_DEVICE_CONFIRMATION_PENDING", request("+972504444444").status)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor("bound") { binds.any { it.phone == "+972504444444" && it.deviceId == deviceId } }
    }

    // Another phone of the account asks for this phone's number; approved here with this
    // phone's signature, the request goes on to the final confirmation on the other phone.
    @Test fun transferIsApprovedOnSourcePhone() {
        lateinit var transfer: MyPhonesRoutes.BindingRequest
        openMyPhones { transfer = transferAskedByOtherPhone() }
        click("אשר העברה")
        clickInDialog("אישור")
        waitFor("approved") { transfer.status == "FINAL_DEVICE_CONFIRMATION_PENDING" }
        assertTrue(transfer.sourceApprovedAtMs != null)
    }

    // A second number becomes the primary one (signed), then the former primary is removed.
    @Test fun numberSetPrimaryThenOldPrimaryRemoved() {
        val second = MyPhonesRoutes.Binding("b2", "u1", "", "+972503333333", false)
        openMyPhones {
            host.phones.bindingsOf("u1")
            second.deviceId = deviceId
            host.phones.bindings[second.bindingId] = second
        }
        click("0503333333")
        click("הגדרה כמספר ראשי")
        waitFor("primary") { second.isPrimary }
        waitFor("old primary removable") { compose.onAllNodesWithText("0541234567 (ראשי)").fetchSemanticsNodes().isEmpty() }
        click("0541234567")
        click("\u05d4\u05e1\u05e8")
        waitText("\u05d4\u05e1\u05e8\u05ea \u05de\u05e1\u05e4\u05e8 \u05d8\u05dc\u05e4\u05d5\u05df \u05de\u05d4\u05de\u05db\u05e9\u05d9\u05e8")
        clickInDialog("\u05d4\u05e1\u05e8")
        waitFor("removed") { binds.none { it.phone == PHONE } }
        assertEquals(listOf("+972503333333"), binds.map { it.phone })
    }

    // Input rules: a number that is no Israeli mobile number and a 61-character description are
    // refused by the app before any request; a number already on this phone is refused by the server.
    @Test fun badNumbersAndLongDescriptionAreRefused() {
        openMyPhones()
        click("הוספת מספרי טלפון לאימות למכשיר זה")
        typeNumber("123")
        waitText("יש להזין מספר טלפון נייד ישראלי תקין")
        assertTrue(host.phones.requests.isEmpty())
        clickInDialog("סגירה")
        click("הוספת מספרי טלפון לאימות למכשיר זה")
        typeNumber("0541234567")
        waitFor("server refusal") { compose.onAllNodes(isDialog()).fetchSemanticsNodes().isNotEmpty() && host.phones.requests.isEmpty() }
        waitText("מספר טלפון זה כבר משויך למכשיר הנוכחי")
        clickInDialog("סגירה")
        click("✎")
        type("א".repeat(61))
        click("✓")
        waitText("תיאור המכשיר יכול להכיל עד 60 תווים")
        assertEquals(null, host.state.devices[deviceId]!!.description)
    }

    // The flash call does not come: when the screen's 20 seconds pass without it, the request is
    // cancelled at the server and its call withdrawn.
    @Test fun unansweredFlashCallTimesOut() {
        openMyPhones()
        click("הוספת מספרי טלפון לאימות למכשיר זה")
        typeNumber("0525550000")
        waitFor("first call") { host.state.flashCalls.values.any { it.phone == "+972525550000" } }
        val first = request("+972525550000").flashCall!!.requestId
        compose.mainClock.advanceTimeBy(21_000)
        waitFor("cancelled after timeout") { request("+972525550000").status == "CANCELLED" }
        assertTrue(!host.state.flashCalls.containsKey(first))
    }

    // The previous phone says no: the request ends, the number stays where it was.
    @Test fun transferRejectedOnSourcePhone() {
        lateinit var transfer: MyPhonesRoutes.BindingRequest
        openMyPhones { transfer = transferAskedByOtherPhone() }
        click("דחייה")
        clickInDialog("דחייה")
        waitFor("rejected") { transfer.status == "CANCELLED" }
        assertEquals(deviceId, binds.single { it.phone == PHONE }.deviceId)
    }

    // On the new phone: the number is bound to a phone this user no longer has; after its flash
    // call the transfer goes on without it, with the lock screen and the account password, to the final
    // confirmation here.
    @Test fun transferWithoutSourcePhone() {
        openMyPhones {
            host.state.devices["other"] = BackendState.Device("other", "u1", null, "ישן", "Old")
            host.phones.bindingsOf("u1")
            host.phones.bindings["b2"] = MyPhonesRoutes.Binding("b2", "u1", "other", "+972503333333", false)
        }
        click("הוספת מספרי טלפון לאימות למכשיר זה")
        typeNumber("0503333333")
        ringFromGateway()
        waitText("המספר אומת וממתין לאישור מהטלפון הקודם")
        clickInDialog("סגירה")
        click("\u05d0\u05d9\u05df \u05dc\u05d9 \u05d2\u05d9\u05e9\u05d4 \u05dc\u05d8\u05dc\u05e4\u05d5\u05df \u05d4\u05e7\u05d5\u05d3\u05dd")
        // The owner unlocks with the biometric prompt the phone shows.
        waitFor("biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        settle()
        waitText("סיסמת חשבון וריפרו")
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("Secret123")
        settle()
        clickInDialog("העבר ללא מכשיר מקור")
        waitFor("final step") { request("+972503333333").status == "FINAL_DEVICE_CONFIRMATION_PENDING" }
        confirmFinallyUntil("moved here") { host.phones.bindings["b2"]!!.deviceId == deviceId }
    }

    /** A second phone of the account (its own key) asks to take over this phone's number. */
    private fun transferAskedByOtherPhone(): MyPhonesRoutes.BindingRequest {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        host.state.devices["other"] = BackendState.Device("other", "u1", Base64.getEncoder().encodeToString(key.public.encoded), "ישן", "Old")
        return host.phones.requestTransferToOtherDevice("u1", "other", PHONE)
    }
}
