/*
 * Allows every screened call unchanged, and for incoming calls only starts CallOverlayService as a
 * foreground service with the caller's number and fixed "incoming" and "CELLULAR" tags.
 */
package com.solrodor.deepfakeapp

import android.content.Intent
import android.os.Build
import android.telecom.Call
import android.telecom.CallScreeningService
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.content.ContextCompat

/**
 * Holder of the call-screening role: every incoming cellular call is allowed and its receiver-side
 * verification is started in CallOverlayService.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class IncomingCallScreeningService : CallScreeningService() {
    override fun onScreenCall(callDetails: Call.Details) {
        // The allow response is sent before the direction check, so outgoing calls are also
        // answered and let through, just without the overlay.
        respondToCall(callDetails, CallResponse.Builder().build())
        if (callDetails.callDirection != Call.Details.DIRECTION_INCOMING) return
        // A call without a handle gets an empty number instead of stopping the flow.
        val callerPhone = callDetails.handle?.schemeSpecificPart.orEmpty()
        Log.e("CALL_SCREENING", "Incoming cellular call caller=$callerPhone")
        ContextCompat.startForegroundService(
            applicationContext,
            Intent(applicationContext, CallOverlayService::class.java).apply {
                putExtra("phone_number", callerPhone)
                putExtra("call_direction", "incoming")
                putExtra("communication_channel", "CELLULAR")
            }
        )
    }
}
