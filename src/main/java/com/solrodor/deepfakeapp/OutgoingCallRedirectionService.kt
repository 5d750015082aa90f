package com.solrodor.deepfakeapp

import android.net.Uri
import android.os.Build
import android.telecom.CallRedirectionService
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager
import android.util.Log
import androidx.annotation.RequiresApi

/**
 * Holder of the call-redirection role: every outgoing cellular call is placed unchanged and handed
 * to the caller's verification flow.
 */
@RequiresApi(Build.VERSION_CODES.Q)
class OutgoingCallRedirectionService : CallRedirectionService() {
    override fun onPlaceCall(handle: Uri, initialPhoneAccount: PhoneAccountHandle, allowInteractiveResponse: Boolean) {
        placeCallUnmodified()
        val receiverPhone = handle.schemeSpecificPart.orEmpty()
        // The number of the SIM the call leaves from is advisory only; it may be unreadable.
        val outgoingPhoneAccountNumber = runCatching {
            getSystemService(TelecomManager::class.java)?.getPhoneAccount(initialPhoneAccount)?.address?.schemeSpecificPart
        }.getOrNull()
        Log.e("CALL_REDIRECTION", "Outgoing cellular call receiver=$receiverPhone")
        OutgoingVerificationManager.startOutgoingVerificationFlow(
            context = applicationContext,
            receiverPhone = receiverPhone,
            source = "CELLULAR_CALL_REDIRECTION",
            outgoingPhoneAccountNumber = outgoingPhoneAccountNumber
        )
    }
}
