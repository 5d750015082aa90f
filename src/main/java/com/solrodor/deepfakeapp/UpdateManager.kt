/*
 * Reacts to the server's upgrade-required answer. It logs the path on every call and posts, at
 * most once per process, a high-importance notification whose tap opens the app's store page. The
 * notified flag is set only after the Android 13+ notification permission check passes. A refused
 * permission therefore leaves later calls free to try again.
 */
package com.solrodor.deepfakeapp

import android.Manifest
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

/** The update gate: the server answered 426, so this version must be updated before it can go on. */
object UpdateManager {
    private const val CHANNEL_ID = "verifro_app_update"
    private const val NOTIFICATION_ID = 93301

    /**
     * Lives only in memory, so a new process posts the notice again on its next upgrade answer.
     */
    @Volatile private var notified = false

    fun onUpgradeRequiredResponse(context: Context, path: String) {
        Log.w("UPDATE_GATE", "Upgrade required by backend path=$path")
        // One notice per process is enough; every later request gets the same answer.
        if (notified) return
        val appContext = context.applicationContext
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(appContext, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        // Set before building the notification, so a failure further down still counts as
        // notified.
        notified = true
        val manager = appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Re-creating an existing channel id is allowed by the platform and only updates its name.
        // Its importance stays unchanged.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "עדכוני אפליקציה", NotificationManager.IMPORTANCE_HIGH)
        )
        // NOTIFICATION_ID doubles as the request code. FLAG_UPDATE_CURRENT replaces an earlier
        // pending intent with that code, and the platform requires immutability or mutability to
        // be declared on recent versions.
        val contentIntent = PendingIntent.getActivity(
            appContext,
            NOTIFICATION_ID,
            Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=${appContext.packageName}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val message = "גרסה זו של וריפרו אינה נתמכת עוד. יש לעדכן את האפליקציה כדי להמשיך."
        val notification = NotificationCompat.Builder(appContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("נדרש עדכון לאפליקציה")
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // A fixed id means any repost replaces the visible notice instead of stacking.
        NotificationManagerCompat.from(appContext).notify(NOTIFICATION_ID, notification)
    }
}
