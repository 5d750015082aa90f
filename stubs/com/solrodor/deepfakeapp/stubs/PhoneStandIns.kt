// Stand-in for the phone's parts the JVM lacks in the call verification: WhatsApp's
// call notification reaching the notification listener (and its removal when the call ends), the
// system's call to the call-redirection and call-screening services, and the telephony network's
// PHONE_STATE broadcasts (the backend gateway's flash call ringing, a call going idle). Robolectric
// records what the services answer the system and the overlay windows the overlay service adds.
package com.solrodor.deepfakeapp.stubs

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Person
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.os.UserHandle
import android.service.notification.StatusBarNotification
import android.telecom.Call
import android.telecom.PhoneAccountHandle
import android.telephony.TelephonyManager
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.IncomingCallScreeningService
import com.solrodor.deepfakeapp.OttCallVerificationService
import com.solrodor.deepfakeapp.OutgoingCallRedirectionService
import org.robolectric.Robolectric
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.CallDetailsBuilder
import org.robolectric.shadows.ShadowCallRedirectionService

object PhoneStandIns {

    /** The notification listener as the system binds it once notification access is granted. */
    fun whatsAppListener(): OttCallVerificationService =
        Robolectric.buildService(OttCallVerificationService::class.java).create().get()

    /**
     * WhatsApp's ongoing call notification: CALL category, the participant as a Person with a
     * tel: URI, android.callType 1 for a ringing incoming call, 2 (ongoing) with "Calling…" for a
     * dialled one.
     */
    fun whatsAppCallNotification(
        context: Context,
        participantPhone: String,
        participantName: String?,
        incoming: Boolean,
        notificationId: Int = 11
    ): StatusBarNotification {
        context.getSystemService(NotificationManager::class.java)!!
            .createNotificationChannel(NotificationChannel("voip_calls", "Calls", NotificationManager.IMPORTANCE_HIGH))
        val notification = Notification.Builder(context, "voip_calls")
            .setSmallIcon(android.R.drawable.sym_call_incoming)
            .setCategory(Notification.CATEGORY_CALL)
            .setOngoing(true)
            .setContentTitle(participantName ?: participantPhone)
            .setContentText(if (incoming) "Incoming voice call" else "Calling…")
            .addPerson(Person.Builder().setName(participantName).setUri("tel:$participantPhone").build())
            .build()
        notification.extras.putInt("android.callType", if (incoming) 1 else 2)
        @Suppress("DEPRECATION")
        return StatusBarNotification(
            "com.whatsapp", "com.whatsapp", notificationId, null, 10_123, 0,
            notification, Process.myUserHandle(), null, System.currentTimeMillis()
        )
    }

    fun postWhatsAppCall(listener: OttCallVerificationService, sbn: StatusBarNotification) =
        listener.onNotificationPosted(sbn)

    fun endWhatsAppCall(listener: OttCallVerificationService, sbn: StatusBarNotification) =
        listener.onNotificationRemoved(sbn)

    /**
     * The system handing a dialled cellular number to the call-redirection role holder (through
     * its binder; idle the main looper after it). The service's answer is in `Shadow.extract<ShadowCallRedirectionService>(service).redirectionResult`.
     */
    fun placeCellularCall(context: Context, receiverPhone: String): OutgoingCallRedirectionService {
        val service = Robolectric.buildService(OutgoingCallRedirectionService::class.java).create().get()
        val account = PhoneAccountHandle(ComponentName(context, OutgoingCallRedirectionService::class.java), "sim1", UserHandle.getUserHandleForUid(Process.myUid()))
        Shadow.extract<ShadowCallRedirectionService>(service).placeCall(Uri.fromParts("tel", receiverPhone, null), account, true)
        return service
    }

    /**
     * The system asking the call-screening role holder about a ringing cellular call. The
     * service's answer is in `Shadow.extract<ShadowCallScreeningService>(service).lastRespondToCallInput`.
     */
    fun ringCellularCall(callerPhone: String): IncomingCallScreeningService {
        val service = Robolectric.buildService(IncomingCallScreeningService::class.java).create().get()
        service.onScreenCall(
            CallDetailsBuilder.newBuilder()
                .setHandle(Uri.fromParts("tel", callerPhone, null))
                .setCallDirection(Call.Details.DIRECTION_INCOMING)
                .setState(Call.STATE_RINGING)
                .build()
        )
        return service
    }

    /** The telephony network's PHONE_STATE broadcast to the app's receiver (idle the main looper after it). */
    fun phoneState(context: Context, state: String, incomingNumber: String? = null) {
        @Suppress("DEPRECATION")
        val intent = Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
            .setClass(context, IncomingCallReceiver::class.java)
            .putExtra(TelephonyManager.EXTRA_STATE, state)
            .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, incomingNumber)
        context.sendBroadcast(intent)
    }

    /** The backend's gateway number ringing this phone (the flash call), then hanging up. */
    fun flashCall(context: Context, gatewayPhone: String) {
        phoneState(context, TelephonyManager.EXTRA_STATE_RINGING, gatewayPhone)
        phoneState(context, TelephonyManager.EXTRA_STATE_IDLE)
    }
}
