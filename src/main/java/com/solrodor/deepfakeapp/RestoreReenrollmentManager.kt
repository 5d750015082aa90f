/*
 * Keeps device re-enrollment state in one private SharedPreferences file and drives the
 * notifications and wake-up alarms that follow from it. Each public entry point reads or rewrites
 * a few flags there, chiefly the lock, the completed flag, the active request id and the
 * initial-probe flag. It then cancels or reschedules alarms and notifications to match. Two
 * StateFlow revision counters are bumped when the lock or probe state changes, so observers know
 * to re-read the flags. Posting a re-enrollment request locks, stores the text, notifies and
 * schedules a reminder that keeps re-posting until the request id is removed or completed is set.
 */
package com.solrodor.deepfakeapp

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.solrodor.deepfakeapp.network.UnknownDeviceActionContextResponse
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Stateless apart from the two revision flows; all lasting state is in SharedPreferences, so every
 * method re-reads it on each call and works the same after process death.
 */
object RestoreReenrollmentManager {

    private const val TAG = "RESTORE_REENROLLMENT"

    private const val MARKER_PREFS = "verifro_restore_marker"
    private const val MARKER_KEY = "restore_marker"
    private const val MARKER_LAST_REFRESH_AT_KEY = "last_refresh_at"
    private const val MARKER_SOURCE_DB_ID_KEY = "source_device_database_id"
    private const val MARKER_SOURCE_APP_ID_KEY = "source_device_id"
    private const val MARKER_SOURCE_MODEL_KEY = "source_device_model"
    private const val MARKER_SOURCE_DESCRIPTION_KEY = "source_device_description"
    /**
     * 12 hours in milliseconds: 12 × 60 × 60 × 1000 = 43,200,000.
     */
    private const val MARKER_REFRESH_INTERVAL_MS = 12L * 60L * 60L * 1000L

    private const val LOCAL_PREFS = "verifro_restore_reenrollment_local"
    private const val LOCAL_RESTORE_TOKEN_KEY = "restore_reenrollment_token"
    private const val LOCAL_SOURCE_DB_ID_KEY = "source_device_database_id"
    private const val LOCAL_SOURCE_MODEL_KEY = "source_device_model"
    private const val LOCAL_SOURCE_DESCRIPTION_KEY = "source_device_description"
    private const val LOCAL_RESTORE_EXPIRES_AT_KEY = "expires_at"
    private const val LOCAL_RESTORE_DETECTION_PENDING_KEY = "restore_detection_pending"
    private const val LOCAL_APP_OPEN_REPORTED_KEY = "app_open_reported"
    private const val LOCAL_COMPLETED_KEY = "completed"
    private const val LOCAL_SAME_PHYSICAL_DEVICE_KEY = "same_physical_device"
    private const val LOCAL_REENROLLMENT_LOCKED_KEY = "reenrollment_locked"
    private const val LOCAL_REENROLLMENT_LOCKED_AT_KEY = "reenrollment_locked_at"
    private const val LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY = "initial_reenrollment_probe_completed"
    private const val LOCAL_UNKNOWN_DEVICE_LAST_NOTIFICATION_INCIDENT_ID_KEY = "unknown_device_last_notification_incident_id"
    private const val LOCAL_NEW_DEVICE_ID_KEY = "new_device_id"
    private const val LOCAL_NEW_DEVICE_MODEL_KEY = "new_device_model"
    private const val LOCAL_RESTORE_REQUEST_ID_KEY = "request_id"
    private const val LOCAL_DEVICE_REENROLLMENT_LAST_NOTIFICATION_AT_KEY = "device_reenrollment_last_notification_at"
    private const val LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY = "device_reenrollment_notification_title"
    private const val LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY = "device_reenrollment_notification_message"
    private const val LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY = "device_reenrollment_deep_link"
    private const val LOCAL_NOTIFICATION_TITLE_KEY = "notification_title"
    private const val LOCAL_NOTIFICATION_MESSAGE_KEY = "notification_message"

    private const val RESTORE_CHANNEL_ID = "verifro_restore_reenrollment_v1"
    /**
     * Notification ids must stay distinct, because posting with an id replaces any notification
     * already shown under that id and cancel removes it.
     */
    private const val RESTORE_NOTIFICATION_ID = 93001
    private const val RESTORE_SUCCESS_NOTIFICATION_ID = 93102
    /**
     * Request code for the broadcast PendingIntent that carries no action; cancelRestoreAlarm only
     * ever looks this one up to cancel it, and never schedules it.
     */
    private const val RESTORE_REMINDER_REQUEST_CODE = 93201
    private const val RESTORE_REMINDER_INTERVAL_MS = 12L * 60L * 60L * 1000L

    private const val UNKNOWN_DEVICE_CHANNEL_ID = "verifro_unknown_device_action_v1"
    private const val UNKNOWN_DEVICE_NOTIFICATION_ID = 93101

    private const val DEVICE_REENROLLMENT_NOTIFICATION_ID = 93003
    /**
     * Used with setTimeoutAfter, so a re-enrollment notification left alone is dismissed after the
     * same 12 hours the reminder alarm waits before re-posting it.
     */
    private const val DEVICE_REENROLLMENT_NOTIFICATION_TIMEOUT_MS = 12L * 60L * 60L * 1000L
    /**
     * The action and request code together identify the reminder PendingIntent; scheduling and
     * cancelling must build the same Intent, or cancel would not find the alarm.
     */
    private const val DEVICE_REENROLLMENT_REMINDER_ACTION =
        "com.solrodor.deepfakeapp.ACTION_DEVICE_REENROLLMENT_REMINDER"
    private const val DEVICE_REENROLLMENT_REMINDER_REQUEST_CODE = 93202
    private const val DEVICE_REENROLLMENT_REMINDER_INTERVAL_MS = 12L * 60L * 60L * 1000L

    /**
     * StateFlow drops a value equal to the current one, so each change is published as a new
     * revision number. Observers only learn that something changed and must read the preferences
     * themselves.
     */
    private val _deviceReenrollmentLockRevision = MutableStateFlow(0L)
    val deviceReenrollmentLockRevision: StateFlow<Long> = _deviceReenrollmentLockRevision.asStateFlow()
    private val _initialReenrollmentProbeRevision = MutableStateFlow(0L)
    val initialReenrollmentProbeRevision: StateFlow<Long> = _initialReenrollmentProbeRevision.asStateFlow()

    private fun notifyDeviceReenrollmentLockChanged() {
        // Wraps to 0 at Long.MAX_VALUE instead of overflowing to Long.MIN_VALUE; any step still
        // yields a value different from the previous one, e.g. 5 becomes 6.
        _deviceReenrollmentLockRevision.update { current -> if (current == Long.MAX_VALUE) 0L else current + 1L }
    }

    private fun notifyInitialReenrollmentProbeChanged() {
        _initialReenrollmentProbeRevision.update { current -> if (current == Long.MAX_VALUE) 0L else current + 1L }
    }

    /**
     * Stored values are trimmed and blank ones read as null, so "  " and a missing key both give
     * null.
     */
    fun pendingRestoreToken(context: Context): String? {
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getString(LOCAL_RESTORE_TOKEN_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun pendingRestoreSourceDeviceId(context: Context): String? {
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getString(LOCAL_SOURCE_DB_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    fun pendingRestoreSourceDescription(context: Context): String? {
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getString(LOCAL_SOURCE_DESCRIPTION_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * The id read here is the same key the reminder logic checks to decide whether a request is
     * still active.
     */
    fun pendingDeviceReenrollmentRequestId(context: Context): String? {
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getString(LOCAL_RESTORE_REQUEST_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
    }

    /**
     * Whether the initial re-enrollment probe has been recorded as completed.
     */
    fun isInitialReenrollmentProbeCompleted(context: Context): Boolean {
        // False when the key was never written.
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, false)
    }

    /**
     * Records the initial re-enrollment probe as completed once and notifies observers.
     */
    fun markInitialReenrollmentProbeCompleted(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // Returning early keeps observers from seeing a revision bump when the flag was already
        // true.
        if (preferences.getBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, false)) return
        // apply() writes to disk in the background but updates the in-memory preferences at once,
        // so later reads in this process already see true.
        preferences.edit()
            .putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            .apply()
        notifyInitialReenrollmentProbeChanged()
    }

    fun isDeviceReenrollmentLocked(context: Context): Boolean {
        return context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
    }

    fun isDeviceReenrollmentCryptographicallyCompleted(context: Context): Boolean {
        val preferences = context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // Both flags must be true. A completed flag without the lock, as left by
        // markRestoreCompleted, does not count.
        return preferences.getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
            && preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
    }

    fun markDeviceReenrollmentLocked(context: Context, requestId: String? = null) {
        val appContext = context.applicationContext
        val safeRequestId = requestId?.trim().orEmpty()
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // Prior values are captured before the edit so the notify decisions below can compare old
        // and new state.
        val wasLocked = preferences.getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
        val wasCompleted = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        val previousRequestId = preferences.getString(LOCAL_RESTORE_REQUEST_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            .orEmpty()
        val wasInitialProbeCompleted = preferences.getBoolean(
            LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY,
            false
        )
        preferences.edit().apply {
            putBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, true)
            putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            // An existing completed flag is kept only while the lock is still set; otherwise the
            // flag is written as an explicit false.
            if (!wasCompleted || !wasLocked) putBoolean(LOCAL_COMPLETED_KEY, false)
            // The editor is not applied yet, so this still reads the old lock value. The lock time
            // is stamped only on the transition from unlocked to locked, and a repeat call keeps
            // the first time.
            if (!preferences.getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)) {
                putLong(LOCAL_REENROLLMENT_LOCKED_AT_KEY, System.currentTimeMillis())
            }
            // A blank id never overwrites a stored one, so locking without an id keeps any request
            // already recorded.
            if (safeRequestId.isNotBlank()) putString(LOCAL_RESTORE_REQUEST_ID_KEY, safeRequestId)
            apply()
        }
        // Observers are told on the first lock or when a different request id arrives. Example:
        // stored "A", call with "B" notifies; a second call with "A" does not.
        if (!wasLocked || (safeRequestId.isNotBlank() && safeRequestId != previousRequestId)) {
            notifyDeviceReenrollmentLockChanged()
        }
        if (!wasInitialProbeCompleted) {
            notifyInitialReenrollmentProbeChanged()
        }
        // The scheduler re-checks the stored id and completed flag itself, so this only avoids the
        // work when no id was passed.
        if (safeRequestId.isNotBlank()) {
            scheduleDeviceReenrollmentReminderAlarm(appContext)
        }
    }

    /**
     * Clears the legacy restore-detection state, its alarm and its notification.
     */
    private fun suppressLegacyRestoreTrigger(context: Context, source: String) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // Only the pending and reported flags are reset; lock, request id and completion are
        // untouched, so an active re-enrollment survives this call.
        preferences.edit()
            .putBoolean(LOCAL_RESTORE_DETECTION_PENDING_KEY, false)
            .putBoolean(LOCAL_APP_OPEN_REPORTED_KEY, false)
            .apply()
        cancelRestoreAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        Log.i(TAG, "Legacy restore re-enrollment trigger suppressed source=$source")
    }

    /**
     * Only clears the legacy restore-detection state; no marker is refreshed.
     */
    suspend fun refreshRestoreMarkerIfAuthenticated(
        context: Context,
        force: Boolean = false
    ) {
        // The force flag is not read; both cases behave the same.
        suppressLegacyRestoreTrigger(context, "refresh_restore_marker")
    }

    /**
     * Only clears the legacy restore-detection state after an Android restore.
     */
    fun handleRestoreFinished(context: Context) {
        suppressLegacyRestoreTrigger(context, "android_restore_finished")
    }

    /**
     * Clears the legacy restore-detection state and re-synchronizes the re-enrollment reminder.
     */
    suspend fun onAppOpened(context: Context) {
        suppressLegacyRestoreTrigger(context, "app_opened")
        // The order matters only as far as the suppression touches the restore alarm and the
        // reminder step touches the separate re-enrollment alarm; the two do not interfere.
        resumeDeviceReenrollmentReminder(context)
    }

    /**
     * Clears the legacy restore-detection state after boot or an upgrade and re-synchronizes the reminder.
     */
    fun resumePendingAfterBoot(context: Context) {
        suppressLegacyRestoreTrigger(context, "boot_or_package_replaced")
        resumeDeviceReenrollmentReminder(context)
    }

    /**
     * Re-posts the re-enrollment notification while a request is active, otherwise cancels the reminder.
     */
    fun handleScheduledRestoreCheck(context: Context) {
        // Re-posting goes through postDeviceReenrollmentRequiredNotification, which ends by
        // scheduling the next alarm. While a request stays active and incomplete, each run
        // therefore sets up the next one.
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val activeRequestId = preferences.getString(LOCAL_RESTORE_REQUEST_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val completed = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        // Once completed is true or the request id has been removed, the reminder chain stops
        // here.
        if (activeRequestId != null && !completed) {
            postDeviceReenrollmentRequiredNotification(appContext, activeRequestId)
            return
        }

        cancelDeviceReenrollmentReminderAlarm(appContext)
    }

    fun saveRestoreTokenFromDeepLink(context: Context, token: String) {
        val safeToken = token.trim()
        // A blank token is ignored, so an existing stored token is not cleared by an empty deep
        // link.
        if (safeToken.isBlank()) return
        context.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(LOCAL_RESTORE_TOKEN_KEY, safeToken)
            .putBoolean(LOCAL_COMPLETED_KEY, false)
            .apply()
    }

    fun clearPendingRestore(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // The locked branch does not touch the re-enrollment reminder or its notification, which
        // keep running for the active request.
        if (isDeviceReenrollmentLocked(appContext)) {
            // While locked, the re-enrollment state is kept; only restore leftovers are removed.
            preferences.edit()
                .remove(LOCAL_RESTORE_TOKEN_KEY)
                .remove(LOCAL_RESTORE_EXPIRES_AT_KEY)
                .remove(LOCAL_RESTORE_DETECTION_PENDING_KEY)
                .remove(LOCAL_APP_OPEN_REPORTED_KEY)
                .apply()
            cancelRestoreAlarm(appContext)
            NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
            return
        }
        val initialProbeCompleted = preferences.getBoolean(
            LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY,
            false
        )
        // Editor.clear() is applied before the puts whatever their order, so the result is an
        // empty file holding only the remembered probe flag.
        preferences.edit().clear().putBoolean(
            LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY,
            initialProbeCompleted
        ).apply()
        cancelRestoreAlarm(appContext)
        // Both alarms and both notifications are cancelled because the whole file, including any
        // request id, has just been wiped.
        cancelDeviceReenrollmentReminderAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        NotificationManagerCompat.from(appContext).cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
    }

    /**
     * Clears the local re-enrollment state once the server reports that no re-enrollment is required.
     */
    fun markDeviceReenrollmentNotRequired(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val wasLocked = preferences.getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
        // Captured before the clear below, which erases both flags.
        val wasCryptographicallyCompleted = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        // A cryptographically completed re-enrollment stays locked until it is released
        // after the security permissions are granted.
        if (wasLocked && wasCryptographicallyCompleted) {
            Log.i(
                TAG,
                "Server reports no active re-enrollment request after cryptographic completion; keeping permission gate locked"
            )
            return
        }
        // clear() runs first, so only the probe flag set to true survives. After this call the
        // device counts as probed and unlocked.
        preferences.edit()
            .clear()
            .putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            .apply()
        // The lock revision is bumped only when a lock was actually removed. The probe revision is
        // bumped every time, even if the probe was already recorded.
        if (wasLocked) notifyDeviceReenrollmentLockChanged()
        notifyInitialReenrollmentProbeChanged()
        cancelRestoreAlarm(appContext)
        cancelDeviceReenrollmentReminderAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        NotificationManagerCompat.from(appContext).cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
        Log.i(
            TAG,
            "Server confirmed re-enrollment is not required; staleLocalLockCleared=$wasLocked"
        )
    }

    fun markDeviceReenrollmentCryptographicallyCompleted(context: Context, deviceDescription: String?) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE).edit().apply {
            // Lock and completed are both left true:
            // isDeviceReenrollmentCryptographicallyCompleted now returns true, and only
            // releaseDeviceReenrollmentAfterSecurityPermissions clears the lock.
            putBoolean(LOCAL_COMPLETED_KEY, true)
            putBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, true)
            putBoolean(LOCAL_RESTORE_DETECTION_PENDING_KEY, false)
            putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            remove(LOCAL_RESTORE_TOKEN_KEY)
            // With the request id gone, the reminder scheduler and handleScheduledRestoreCheck
            // both treat the request as finished and cancel rather than re-post.
            remove(LOCAL_RESTORE_REQUEST_ID_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_LAST_NOTIFICATION_AT_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY)
            apply()
        }
        notifyDeviceReenrollmentLockChanged()
        notifyInitialReenrollmentProbeChanged()
        cancelRestoreAlarm(appContext)
        cancelDeviceReenrollmentReminderAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        NotificationManagerCompat.from(appContext).cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
        // The success notification also cancels the re-enrollment and unknown-device notifications
        // before posting under its own id.
        postSuccessNotification(appContext, deviceDescription)
    }

    fun clearUnknownDeviceIncidentNotification(context: Context) {
        NotificationManagerCompat.from(context.applicationContext).cancel(UNKNOWN_DEVICE_NOTIFICATION_ID)
    }

    /**
     * Marks the restore as completed and unlocks the device without waiting for security permissions.
     */
    fun markRestoreCompleted(context: Context, deviceDescription: String?) {
        val appContext = context.applicationContext
        appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE).edit().apply {
            putBoolean(LOCAL_COMPLETED_KEY, true)
            // Unlike the cryptographic path, the lock is cleared here. A later
            // markDeviceReenrollmentLocked will therefore write completed back to false, because
            // wasLocked is false.
            putBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
            putBoolean(LOCAL_RESTORE_DETECTION_PENDING_KEY, false)
            putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            remove(LOCAL_REENROLLMENT_LOCKED_AT_KEY)
            remove(LOCAL_RESTORE_TOKEN_KEY)
            remove(LOCAL_RESTORE_REQUEST_ID_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_LAST_NOTIFICATION_AT_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY)
            remove(LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY)
            apply()
        }
        notifyDeviceReenrollmentLockChanged()
        notifyInitialReenrollmentProbeChanged()
        cancelRestoreAlarm(appContext)
        cancelDeviceReenrollmentReminderAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        NotificationManagerCompat.from(appContext).cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
        postSuccessNotification(appContext, deviceDescription)
    }

    /**
     * Releases the local lock only when re-enrollment is both locked and cryptographically completed.
     */
    fun releaseDeviceReenrollmentAfterSecurityPermissions(context: Context): Boolean {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val wasLocked = preferences.getBoolean(LOCAL_REENROLLMENT_LOCKED_KEY, false)
        val wasCompleted = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        // Returns false and changes nothing unless both flags are true. A caller can use the
        // result to tell whether the lock really lifted.
        if (!wasLocked || !wasCompleted) {
            Log.w(
                TAG,
                "Refusing re-enrollment release before cryptographic completion " +
                    "locked=$wasLocked completed=$wasCompleted"
            )
            return false
        }
        // The whole state file is wiped except the probe flag. No request id, token or lock
        // remains, so every reminder path cancels afterwards.
        preferences.edit()
            .clear()
            .putBoolean(LOCAL_INITIAL_REENROLLMENT_PROBE_COMPLETED_KEY, true)
            .apply()
        notifyDeviceReenrollmentLockChanged()
        notifyInitialReenrollmentProbeChanged()
        cancelRestoreAlarm(appContext)
        cancelDeviceReenrollmentReminderAlarm(appContext)
        NotificationManagerCompat.from(appContext).cancel(RESTORE_NOTIFICATION_ID)
        NotificationManagerCompat.from(appContext).cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
        Log.i(TAG, "Re-enrollment lock released after security permissions completed")
        return true
    }

    fun postDeviceReenrollmentRequiredNotification(
        context: Context,
        requestId: String,
        title: String? = null,
        message: String? = null,
        deepLink: String? = null
    ) {
        val appContext = context.applicationContext
        val safeRequestId = requestId.trim()
        if (safeRequestId.isBlank()) return
        // Locking first stores the request id, so the reminder scheduled below and in
        // markDeviceReenrollmentLocked sees an active request.
        markDeviceReenrollmentLocked(appContext, safeRequestId)

        // Incoming copy is stored; missing parts fall back to the stored copy, then to built-in text.
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // Empty or whitespace-only arguments become "", which the isNotBlank checks below treat as
        // absent.
        val incomingTitle = title?.trim().orEmpty()
        val incomingMessage = message?.trim().orEmpty()
        val incomingDeepLink = deepLink?.trim().orEmpty()
        preferences.edit().apply {
            if (incomingTitle.isNotBlank()) {
                putString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY, incomingTitle)
            }
            if (incomingMessage.isNotBlank()) {
                putString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY, incomingMessage)
            }
            if (incomingDeepLink.isNotBlank()) {
                putString(LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY, incomingDeepLink)
            }
            apply()
        }
        // Example: title null with a stored title gives the stored title; with nothing stored, the
        // built-in Hebrew title is used.
        val safeTitle = incomingTitle.ifBlank {
            preferences.getString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY, null)
                ?.trim()
                .orEmpty()
                .ifBlank {
                    "וריפרו – נדרשת הפעלה מחדש"
                }
        }
        val safeMessage = incomingMessage.ifBlank {
            preferences.getString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY, null)
                ?.trim()
                .orEmpty()
                .ifBlank {
                    "נדרשת הפעלה מחדש בעקבות שיחה. פתח את וריפרו ופעל לפי ההנחיות. " +
                        "אם נשלח אליך מייל, פתח אותו ולחץ על 'הפעלה מחדש'. " +
                        "אם אינך מוצא את המייל, לחץ באפליקציה על 'שלח שוב מייל'"
                }
        }

        // The fallback link always carries the current request id, so a tap can identify the
        // request even with no link supplied.
        val fallbackDeepLink = Uri.Builder()
            .scheme("verifro")
            .authority("reenrollment")
            .appendQueryParameter("reenrollment_request_id", safeRequestId)
            .appendQueryParameter("source", "call_reenrollment_android")
            .build()
        val storedDeepLink = incomingDeepLink.ifBlank {
            preferences.getString(LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY, null)?.trim().orEmpty()
        }
        // Only links that start with the expected scheme and host are used; anything else, or a
        // parse that throws, falls back to the generated link.
        val notificationDeepLink = runCatching {
            if (storedDeepLink.startsWith("verifro://reenrollment")) {
                Uri.parse(storedDeepLink)
            } else {
                fallbackDeepLink
            }
        }.getOrDefault(fallbackDeepLink)
        // The resolved text and link are persisted, so a later re-post that passes only the
        // request id shows the same content.
        preferences.edit()
            .putString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_TITLE_KEY, safeTitle)
            .putString(LOCAL_DEVICE_REENROLLMENT_NOTIFICATION_MESSAGE_KEY, safeMessage)
            .putString(LOCAL_DEVICE_REENROLLMENT_DEEP_LINK_KEY, notificationDeepLink.toString())
            .apply()

        // Without permission nothing is shown and the last-notification time is not updated, but
        // the alarm is still scheduled so the next reminder tries again.
        if (!canPostNotifications(appContext)) {
            scheduleDeviceReenrollmentReminderAlarm(appContext)
            return
        }
        ensureNotificationChannels(appContext)
        // Tapping the notification opens the resolved deep link in this app.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            DEVICE_REENROLLMENT_NOTIFICATION_ID,
            Intent(Intent.ACTION_VIEW, notificationDeepLink).setPackage(appContext.packageName),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notification = NotificationCompat.Builder(appContext, RESTORE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(safeTitle)
            .setContentText(safeMessage)
            .setContentIntent(contentIntent)
            .setStyle(NotificationCompat.BigTextStyle().bigText(safeMessage))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .setTimeoutAfter(DEVICE_REENROLLMENT_NOTIFICATION_TIMEOUT_MS)
            .build()
        NotificationManagerCompat.from(appContext)
            .notify(DEVICE_REENROLLMENT_NOTIFICATION_ID, notification)
        // Recorded after notify, so the alarm scheduled next fires one full interval after this
        // post.
        preferences.edit()
            .putLong(LOCAL_DEVICE_REENROLLMENT_LAST_NOTIFICATION_AT_KEY, System.currentTimeMillis())
            .apply()
        scheduleDeviceReenrollmentReminderAlarm(appContext)
    }

    fun postUnknownDeviceIncidentNotification(
        context: Context,
        body: UnknownDeviceActionContextResponse
    ) {
        // notification_due must be exactly true; null or false both skip.
        if (body.notification_due != true) return
        // The permission check comes before the incident is recorded, so an incident skipped for
        // lack of permission can still be shown once permission is granted.
        if (!canPostNotifications(context)) return

        val appContext = context.applicationContext
        val incidentId = body.incident_id?.trim().orEmpty()
        if (incidentId.isBlank()) return
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        // De-duplicates by incident id: the same incident posts at most once, and a new incident
        // id replaces the single stored id.
        if (preferences.getString(LOCAL_UNKNOWN_DEVICE_LAST_NOTIFICATION_INCIDENT_ID_KEY, null)?.trim() == incidentId) {
            return
        }

        ensureNotificationChannels(appContext)
        val phoneNumber = body.phone_number?.trim()?.takeIf { it.isNotBlank() } ?: "המספר שלך"
        // The address is lowercased for display; a blank or missing value becomes null and picks
        // the second or third message variant.
        val email = body.notification_email?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        // Three variants: mail sent with a known address names it; mail sent without an address
        // refers to the registered one; otherwise the user is told to open the app.
        val message = if (body.email_sent == true && email != null) {
            "זוהתה שיחה מהמספר $phoneNumber בטלפון שאינו מאושר בחשבון. נשלח מייל לכתובת $email, ובו ניתן להשלים את תהליך החלפת הטלפון."
        } else if (body.email_sent == true) {
            "זוהתה שיחה מהמספר $phoneNumber בטלפון שאינו מאושר בחשבון. נשלח מייל לכתובת הרשומה, ובו ניתן להשלים את תהליך החלפת הטלפון."
        } else {
            "זוהתה שיחה מהמספר $phoneNumber בטלפון שאינו מאושר בחשבון. פתח את VeriFro כדי לבדוק את מצב תהליך החלפת הטלפון."
        }
        // No content intent is attached here.
        val notification = NotificationCompat.Builder(appContext, UNKNOWN_DEVICE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VeriFro – נדרש להשלים החלפת טלפון")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        NotificationManagerCompat.from(appContext).notify(UNKNOWN_DEVICE_NOTIFICATION_ID, notification)
        preferences.edit()
            .putString(LOCAL_UNKNOWN_DEVICE_LAST_NOTIFICATION_INCIDENT_ID_KEY, incidentId)
            .apply()
    }

    private fun postSuccessNotification(context: Context, deviceDescription: String?) {
        // The success notification is skipped entirely without permission, but callers have
        // already cancelled their notifications and alarms by then.
        if (!canPostNotifications(context)) return
        ensureNotificationChannels(context)
        val text = "רישום המכשיר מחדש בוצע בהצלחה."
        val notificationManager = NotificationManagerCompat.from(context)
        notificationManager.cancel(DEVICE_REENROLLMENT_NOTIFICATION_ID)
        notificationManager.cancel(UNKNOWN_DEVICE_NOTIFICATION_ID)
        notificationManager.cancel(92002)
        // Posted under its own id, so it is not replaced by later re-enrollment or unknown-device
        // notifications.
        val notification = NotificationCompat.Builder(context, RESTORE_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("VeriFro – עדכון הטלפון הושלם")
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)
            .build()
        notificationManager.notify(RESTORE_SUCCESS_NOTIFICATION_ID, notification)
    }

    /**
     * Uses the same active-request test as the scheduler, which repeats the test anyway; this only
     * chooses between scheduling and cancelling.
     */
    private fun resumeDeviceReenrollmentReminder(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val activeRequestId = preferences.getString(LOCAL_RESTORE_REQUEST_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val completed = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        if (activeRequestId != null && !completed) {
            scheduleDeviceReenrollmentReminderAlarm(appContext)
            return
        }

        cancelDeviceReenrollmentReminderAlarm(appContext)
    }

    private fun scheduleDeviceReenrollmentReminderAlarm(context: Context) {
        val appContext = context.applicationContext
        val preferences = appContext.getSharedPreferences(LOCAL_PREFS, Context.MODE_PRIVATE)
        val activeRequestId = preferences.getString(LOCAL_RESTORE_REQUEST_ID_KEY, null)
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
        val completed = preferences.getBoolean(LOCAL_COMPLETED_KEY, false)
        if (activeRequestId == null || completed) {
            cancelDeviceReenrollmentReminderAlarm(appContext)
            return
        }

        val now = System.currentTimeMillis()
        // 0 means no notification time is stored, either never posted or removed by a completion
        // or clear.
        val lastNotificationAt = preferences.getLong(LOCAL_DEVICE_REENROLLMENT_LAST_NOTIFICATION_AT_KEY, 0L)
        val requestedTriggerAt = if (lastNotificationAt > 0L) {
            // One interval after the last posted notification.
            lastNotificationAt + DEVICE_REENROLLMENT_REMINDER_INTERVAL_MS
        } else {
            // No notification posted yet: one interval from now.
            now + DEVICE_REENROLLMENT_REMINDER_INTERVAL_MS
        }
        // An overdue trigger is pulled to 5 seconds from now. Example: last post at 1,000,000 ms
        // gives 44,200,000 ms; if now is already 50,000,000 ms, the alarm fires at 50,005,000 ms
        // instead of in the past.
        val triggerAt = requestedTriggerAt.coerceAtLeast(now + 5_000L)
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // This Intent must match the one in cancelDeviceReenrollmentReminderAlarm in component and
        // action, or the cancel would not find this alarm.
        val reminderIntent = Intent(appContext, RestoreReminderReceiver::class.java).apply {
            action = DEVICE_REENROLLMENT_REMINDER_ACTION
        }
        // The same request code and Intent yield the same PendingIntent, so scheduling again
        // replaces the pending alarm rather than adding a second one.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            DEVICE_REENROLLMENT_REMINDER_REQUEST_CODE,
            reminderIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // A one-shot alarm that may fire during Doze. It does not repeat; the next one is set only
        // when the reminder logic runs again and reschedules.
        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent)
    }

    private fun cancelDeviceReenrollmentReminderAlarm(context: Context) {
        val appContext = context.applicationContext
        val alarmManager = appContext.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        val reminderIntent = Intent(appContext, RestoreReminderReceiver::class.java).apply {
            action = DEVICE_REENROLLMENT_REMINDER_ACTION
        }
        // FLAG_NO_CREATE returns null when no matching PendingIntent exists, so there is nothing
        // to cancel and the method returns.
        val pendingIntent = PendingIntent.getBroadcast(
            appContext,
            DEVICE_REENROLLMENT_REMINDER_REQUEST_CODE,
            reminderIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        ) ?: return
        alarmManager.cancel(pendingIntent)
        // Cancelling the PendingIntent itself too means a later FLAG_NO_CREATE lookup returns null
        // until the alarm is scheduled again.
        pendingIntent.cancel()
    }

    private fun cancelRestoreAlarm(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager ?: return
        // The Intent has no action and a different request code from the reminder, so this only
        // matches its own alarm and never the re-enrollment reminder.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            RESTORE_REMINDER_REQUEST_CODE,
            Intent(context, RestoreReminderReceiver::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        ) ?: return
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun canPostNotifications(context: Context): Boolean {
        // POST_NOTIFICATIONS is a runtime permission only from API 33; on earlier versions posting
        // is treated as allowed.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        } else {
            true
        }
    }

    private fun ensureNotificationChannels(context: Context) {
        // Channels exist only from API 26; older versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channel = NotificationChannel(
            RESTORE_CHANNEL_ID,
            "הפעלה מחדש של וריפרו",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "התראות אבטחה להשלמת הפעלה מחדש של מכשיר"
        }
        // Creating a channel that already exists does not reset it. Only its name and description
        // may be updated, and a user's changed importance is kept, so calling this before every
        // post is harmless.
        manager.createNotificationChannel(channel)

        // The unknown-device notification is posted on this second channel, so users can silence
        // it separately from re-enrollment alerts.
        val unknownDeviceChannel = NotificationChannel(
            UNKNOWN_DEVICE_CHANNEL_ID,
            "מכשיר לא מאושר",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "בחירה בין הפעלה מחדש, החלפת טלפון או הוספת טלפון לאחר שיחה ממכשיר אחר"
        }
        manager.createNotificationChannel(unknownDeviceChannel)
    }
}
