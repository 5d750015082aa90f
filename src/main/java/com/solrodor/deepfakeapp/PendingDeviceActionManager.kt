/*
 * Keeps one pending device action in private shared preferences. start overwrites the flag, email,
 * option sets, device model and start time in one edit. markCompleted wipes the whole file.
 */
package com.solrodor.deepfakeapp

import android.content.Context

/**
 * Remembers that a login ended in a required device action (add or replace this phone) until the
 * device flow completes it.
 */
object PendingDeviceActionManager {
    private const val PREFS_NAME = "verifro_pending_device_action"

    fun start(
        context: Context,
        email: String,
        options: List<String>?,
        currentDeviceModel: String?,
        availableActionCodes: List<String>?,
    ) {
        // Null lists are saved as empty sets. Because they are stored as sets, duplicates collapse
        // and order is lost. apply writes asynchronously.
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("pending", true)
            .putString("email", email)
            .putStringSet("options", options.orEmpty().toSet())
            .putString("current_device_model", currentDeviceModel)
            .putStringSet("available_action_codes", availableActionCodes.orEmpty().toSet())
            .putLong("started_at", System.currentTimeMillis())
            .apply()
    }

    fun markCompleted(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .clear()
            .apply()
    }
}
