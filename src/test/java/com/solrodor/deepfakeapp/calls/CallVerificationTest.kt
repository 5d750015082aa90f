package com.solrodor.deepfakeapp.calls

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.Person
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.CallOverlayService
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.stubs.BackendState
import com.solrodor.deepfakeapp.stubs.CallStore
import com.solrodor.deepfakeapp.stubs.PhoneStandIns
import com.solrodor.deepfakeapp.stubs.calls
import java.security.KeyPairGenerator
import java.util.Base64
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Call verification, from the system's side: the redirection and screening services, the
 * WhatsApp notification listener and the reminder alarm are handed what the system would hand them;
 * the other phone of a call is an account and device in the backend stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CallVerificationTest {
    @get:Rule val host = AppHost()
    private lateinit var ctx: Context
    private lateinit var deviceId: String
    private val state get() = host.state
    private val me = "+972501111111"

    @Before fun setUp() {
        ctx = ApplicationProvider.getApplicationContext()
        Settings.Secure.putString(ctx.contentResolver, Settings.Secure.ANDROID_ID, "android-id-1")
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        CryptoManager.generateKeyPairIfNeeded()
        deviceId = DeviceIdentityProvider.getOrCreateDeviceId(ctx)
        state.accounts["u1"] = BackendState.Account("u1", "a@x.com", "p", phones = mutableListOf(me))
        state.devices[deviceId] = BackendState.Device(deviceId, "u1", CryptoManager.getPublicKey())
    }

    // The verification objects outlive a test: end the call so no heartbeat or join window stays.
    @After fun endCall() {
        PhoneStandIns.phoneState(ctx, android.telephony.TelephonyManager.EXTRA_STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idle()
        services.forEach { it.destroy() }
    }

    private fun <T> waitFor(what: String, seconds: Int = 20, f: () -> T?): T {
        repeat(seconds * 10) {
            f()?.let { return it }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
        throw AssertionError("timeout: $what")
    }

    private val started = mutableListOf<Intent>()
    private fun startedService(match: (Intent) -> Boolean): Intent? {
        val app = shadowOf(ctx as Application)
        while (true) { started += app.nextStartedService ?: break }
        return started.firstOrNull(match)
    }

    private fun callerOverlay(status: String? = null) = waitFor("caller overlay $status") {
        startedService { it.action == CallOverlayService.ACTION_SHOW_DIRECT_STATUS && (status == null || it.getStringExtra("status") == status) }
    }

    /** Another account with a device whose key the stand-in knows; [trusted]: its number is among my trusted contacts. */
    private fun otherPhone(userId: String, phone: String, trusted: Boolean = true): String {
        val key = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        if (trusted) state.trustedContacts.getOrPut("u1") { mutableListOf() } += BackendState.TrustedContact(userId, userId, phone)
        state.accounts[userId] = BackendState.Account(userId, "$userId@x.com", "p", phones = mutableListOf(phone))
        state.devices["dev-$userId"] = BackendState.Device("dev-$userId", userId, Base64.getEncoder().encodeToString(key.public.encoded))
        return "dev-$userId"
    }

    private fun signedInAsMe() = AuthRepository.saveTrustedDeviceIdentity(ctx, "u1", null, me, "k", true)

    private val services = mutableListOf<org.robolectric.android.controller.ServiceController<CallOverlayService>>()
    private fun receiverService(start: Intent) =
        Robolectric.buildService(CallOverlayService::class.java, start).also { services += it }.create().startCommand(0, 1).get()

    // The caller's leg is matched with the receiver's, the challenge signed, the decision shown, the heartbeat beats.
    @Test fun outgoingCallIsVerifiedAndKeptByHeartbeat() {
        state.calls.waitingIncoming += CallStore.Leg("u2", otherPhone("u2", "+972502222222"), me, System.currentTimeMillis())
        PhoneStandIns.placeCellularCall(ctx, "0502222222")
        val s = waitFor("session") { state.calls.sessions.values.firstOrNull() }
        waitFor("caller proof") { s.callerVerified.takeIf { it } }
        s.receiverVerified = true
        val overlay = callerOverlay()
        assertEquals("TRUSTED", overlay.getStringExtra("status"))
        waitFor("heartbeat") { s.acceptedHeartbeats.takeIf { it >= 1 } }
        assertEquals("TRUSTED", receiverService(overlay).currentOverlayCode)
    }

    // A heartbeat signed by a key the account no longer has turns the verified call red.
    @Test fun heartbeatByUnregisteredKeyTurnsCallImpostor() {
        state.calls.waitingIncoming += CallStore.Leg("u2", otherPhone("u2", "+972502222233"), me, System.currentTimeMillis())
        PhoneStandIns.placeCellularCall(ctx, "0502222233")
        val s = waitFor("session") { state.calls.sessions.values.firstOrNull() }
        waitFor("caller proof") { s.callerVerified.takeIf { it } }
        val other = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        state.devices[deviceId]!!.publicKey = Base64.getEncoder().encodeToString(other.public.encoded)
        s.receiverVerified = true
        callerOverlay("TRUSTED")
        callerOverlay("IMPOSTOR")
        assertEquals("HEARTBEAT_SIGNATURE_REJECTED", s.rejection)
    }

    // A caller device the backend does not know: impostor, and the unknown-device notice.
    @Test fun outgoingFromUnknownDeviceIsImpostorWithUnknownDeviceNotice() {
        state.devices.clear()
        otherPhone("u2", "+972504444444")
        PhoneStandIns.placeCellularCall(ctx, "0504444444")
        callerOverlay("IMPOSTOR")
        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        waitFor("unknown-device notice") {
            nm.allNotifications.firstOrNull { it.extras.getCharSequence("android.text").toString().contains("בטלפון שאינו מאושר בחשבון") }
        }
        assertTrue(state.calls.sessions.isEmpty())
    }

    // A number with no account behind it is not verifiable, neither verified nor impostor.
    @Test fun outgoingToUnregisteredNumberIsNotVerifiable() {
        PhoneStandIns.placeCellularCall(ctx, "0507777777")
        assertEquals("CALLER_NOT_VERIFIABLE", callerOverlay().getStringExtra("status"))
    }

    // The screening service starts the receiver's verification; it reports until the caller's leg arrives.
    @Test fun incomingCallIsVerifiedByReceiverProof() {
        signedInAsMe()
        val caller = otherPhone("u3", "+972503333333")
        PhoneStandIns.ringCellularCall("0503333333")
        val service = receiverService(waitFor("receiver start") { startedService { it.action == null } })
        waitFor("incoming leg") { state.calls.waitingIncoming.firstOrNull() }
        state.calls.waitingOutgoing += CallStore.Leg("u3", caller, me, System.currentTimeMillis())
        val s = waitFor("session") { state.calls.sessions.values.firstOrNull() }
        waitFor("receiver proof") { s.receiverVerified.takeIf { it } }
        s.callerVerified = true
        waitFor("TRUSTED") { service.currentOverlayCode?.takeIf { it == "TRUSTED" } }
        assertTrue(state.calls.lifecycleEvents.isNotEmpty() || state.calls.clientEvents.isNotEmpty())
    }

    // The call going idle ends the receiver's session; the service stops itself only once ENDED has reached the server.
    @Test fun endedIncomingCallIsReportedBeforeTheServiceStops() {
        signedInAsMe()
        state.calls.waitingOutgoing += CallStore.Leg("u3", otherPhone("u3", "+972503333377"), me, System.currentTimeMillis())
        PhoneStandIns.ringCellularCall("0503333377")
        val service = receiverService(waitFor("receiver start") { startedService { it.action == null } })
        val id = waitFor("session") { service.activeSessionId }
        PhoneStandIns.phoneState(ctx, android.telephony.TelephonyManager.EXTRA_STATE_IDLE)
        services.last().withIntent(waitFor("end") { startedService { it.action == CallOverlayService.ACTION_END_SESSION_LOCAL } }).startCommand(0, 2)
        waitFor("stopped") { shadowOf(service).isStoppedBySelf.takeIf { it } }
        services.removeAt(services.lastIndex).destroy()
        assertTrue(state.calls.lifecycleEvents.any { it.first == id && it.second.get("lifecycle_state").asString == "ENDED" })
    }

    // A caller with no account: the receiver is told the call can't be verified.
    @Test fun incomingFromUnregisteredCallerIsNotVerifiable() {
        signedInAsMe()
        PhoneStandIns.ringCellularCall("0508888888")
        val service = receiverService(waitFor("receiver start") { startedService { it.action == null } })
        waitFor("not verifiable") { service.currentOverlayCode?.takeIf { it == "CALLER_NOT_VERIFIABLE" } }
    }

    // A registered caller who is not among my trusted contacts is told apart from an unregistered one.
    @Test fun incomingFromRegisteredCallerNotTrustedContact() {
        signedInAsMe()
        otherPhone("u5", "+972505555555", trusted = false)
        PhoneStandIns.ringCellularCall("0505555555")
        val service = receiverService(waitFor("receiver start") { startedService { it.action == null } })
        waitFor("not trusted") { service.currentOverlayCode?.takeIf { it == "REGISTERED_NOT_TRUSTED_CONTACT" } }
    }

    // WhatsApp's incoming call notification starts the receiver's verification; its removal ends the session.
    @Test fun whatsAppIncomingCallIsVerifiedAndEndedWithItsNotification() {
        signedInAsMe()
        state.calls.waitingOutgoing += CallStore.Leg("u3", otherPhone("u3", "+972503333344"), "0501111111", System.currentTimeMillis())
        val listener = PhoneStandIns.whatsAppListener()
        val sbn = PhoneStandIns.whatsAppCallNotification(ctx, "+972503333344", "Dana", incoming = true)
        PhoneStandIns.postWhatsAppCall(listener, sbn)
        val start = waitFor("receiver start") { startedService { it.action == null } }
        assertEquals("WHATSAPP", start.getStringExtra("communication_channel"))
        val service = receiverService(start)
        val s = waitFor("session") { state.calls.sessions.values.firstOrNull() }
        waitFor("receiver proof") { s.receiverVerified.takeIf { it } }
        s.callerVerified = true
        waitFor("TRUSTED") { service.currentOverlayCode?.takeIf { it == "TRUSTED" } }
        PhoneStandIns.endWhatsAppCall(listener, sbn)
        val end = waitFor("end") { startedService { it.action == CallOverlayService.ACTION_END_SESSION_LOCAL } }
        assertEquals(s.id, end.getStringExtra("session_id"))
    }

    // callType 2 is "ongoing": an answered incoming call stays incoming (the text says so), it is not dialled out.
    @Test fun whatsAppAnsweredIncomingCallIsNotTakenAsOutgoing() {
        val listener = PhoneStandIns.whatsAppListener()
        val sbn = PhoneStandIns.whatsAppCallNotification(ctx, "+972503333355", "Dana", incoming = true, notificationId = 12)
        sbn.notification.extras.putInt("android.callType", 2)
        PhoneStandIns.postWhatsAppCall(listener, sbn)
        val start = waitFor("receiver start", 5) { startedService { it.action == null } }
        assertEquals("incoming", start.getStringExtra("call_direction"))
    }

    // One malformed number among a group call's people skips only that participant.
    @Test fun whatsAppMalformedParticipantSkipsOnlyItself() {
        val listener = PhoneStandIns.whatsAppListener()
        val sbn = PhoneStandIns.whatsAppCallNotification(ctx, "+972503333366", "Dana", incoming = true, notificationId = 13)
        @Suppress("DEPRECATION")
        sbn.notification.extras.getParcelableArrayList<Person>(Notification.EXTRA_PEOPLE_LIST)!!
            .add(0, Person.Builder().setName("?").setUri("tel:+0501234567").build())
        PhoneStandIns.postWhatsAppCall(listener, sbn)
        val start = waitFor("receiver start", 5) { startedService { it.action == null } }
        assertEquals("+972503333366", start.getStringExtra("phone_number"))
    }
}
