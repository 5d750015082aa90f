/*
 * Asks the server to cancel a stale pending device-add by its request id, ignoring any exception
 * it throws.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.network.ApiService

private suspend fun cancelStaleDeviceAdd(api: ApiService, stale: PendingWhatsAppDeviceAdd) {
    try {
        api.cancelWhatsAppDeviceAdd(stale.requestId)
    } catch (_: Exception) {
        // Best effort; failures are ignored.
    }
}
