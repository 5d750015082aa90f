/*
 * Asks the server to cancel a stale enrollment by its request id, and ignores any exception so the
 * caller continues.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.network.ApiService

private suspend fun cancelStaleEnrollmentRequest(api: ApiService, stale: PendingWhatsAppEnrollment) {
    try {
        api.cancelWhatsAppAccountEnrollment(stale.requestId)
    } catch (_: Exception) {
        // Best effort only: failures are ignored.
    }
}
