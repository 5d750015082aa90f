package com.solrodor.deepfakeapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Target of the 12 h device re-enrollment reminder alarm set by RestoreReenrollmentManager; after a
 * boot or an app update (alarms do not survive them) it re-synchronizes that reminder.
 */
class RestoreReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED ->
                RestoreReenrollmentManager.resumePendingAfterBoot(context)
            else -> RestoreReenrollmentManager.handleScheduledRestoreCheck(context)
        }
    }
}
