package com.solrodor.deepfakeapp.deviceaddition

import android.app.Application
import androidx.lifecycle.AndroidViewModel

/**
 * Extends AndroidViewModel so the Application context is available without holding an Activity,
 * and the state outlives configuration changes. A persisted request defaults to the "ADDITION"
 * workflow and keeps its expiry both as text and as epoch milliseconds.
 */
class DeviceAdditionViewModel(application: Application) : AndroidViewModel(application) {

    // Pending device addition or replacement request; the source device and replacement
    // fields default to empty when the workflow does not use them.
    private data class PersistedDeviceAdditionRequest(
        val workflowType: String = "ADDITION",
        val requestId: String,
        val requestToken: String,
        val deviceId: String,
        val deviceDescription: String,
        val phoneNumber: String,
        val userId: String,
        val fullName: String,
        val email: String,
        val rememberMe: Boolean,
        val requestExpiresAt: String,
        val requestExpiresAtMs: Long,
        val sourceDeviceId: String = "",
        val sourceDeviceExternalId: String = "",
        val sourceDeviceDescription: String = "",
        val oldDeviceAvailable: Boolean? = null,
        val replacementReason: String = "",
        val replacementReasonDetails: String = ""
    )

}
