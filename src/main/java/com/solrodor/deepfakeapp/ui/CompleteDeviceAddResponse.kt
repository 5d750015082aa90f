/*
 * Finishes a pending device add. It signs the pending signature payload through crypto for the
 * pending phone, then sends the request id, nonce and that signature to the server. The raw
 * Retrofit response is returned unchecked, so the caller must inspect its status and body.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.network.ApiService
import com.solrodor.deepfakeapp.network.WhatsAppDeviceAddCompleteRequest
import com.solrodor.deepfakeapp.network.WhatsAppDeviceChangeResponse

import retrofit2.Response

internal suspend fun completeDeviceAddResponse(
    crypto: WhatsAppAccountCrypto,
    pending: PendingWhatsAppDeviceAdd,
    api: ApiService,
): Response<WhatsAppDeviceChangeResponse> {
    val signature = crypto.signPayload(pending.phone, pending.signaturePayload)
    return api.completeWhatsAppDeviceAdd(
        WhatsAppDeviceAddCompleteRequest(
            requestId = pending.requestId,
            nonce = pending.nonce,
            signature = signature,
        )
    )
}
