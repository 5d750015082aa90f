package com.solrodor.deepfakeapp

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The WhatsApp side of linking an account or a device: opens the verification message in
 * WhatsApp, shows the progress and result notifications, and holds the actions the screen
 * registered for the result (retry, cancel, success).
 */
object WhatsAppVerificationMessage {
    private const val CHANNEL_ID = "verifro_whatsapp_verification"
    private const val NOTIFICATION_ID = 4701
    private val WHATSAPP_PACKAGES = listOf("com.whatsapp", "com.whatsapp.w4b")

    var onRetry: (() -> Unit)? = null
        private set
    var onCancel: (() -> Unit)? = null
        private set
    var onSuccess: (() -> Unit)? = null
        private set

    fun configureResultActions(onRetry: () -> Unit, onCancel: () -> Unit, onSuccess: () -> Unit) {
        this.onRetry = onRetry
        this.onCancel = onCancel
        this.onSuccess = onSuccess
    }

    fun clearResultActions() {
        onRetry = null
        onCancel = null
        onSuccess = null
    }

    private fun installedPackage(context: Context): String? = WHATSAPP_PACKAGES.firstOrNull { name ->
        runCatching { context.packageManager.getPackageInfo(name, 0) }.isSuccess
    }

    fun isWhatsAppInstalled(context: Context): Boolean = installedPackage(context) != null

    /**
     * Opens WhatsApp on a chat with [phone], the message prefilled with the request id the server
     * waits to observe. Returns false when WhatsApp cannot be opened.
     */
    fun openVerificationMessage(context: Context, requestId: String, phone: String): Boolean {
        val packageName = installedPackage(context) ?: return false
        val uri = Uri.parse("https://wa.me/${phone.filter { it.isDigit() }}?text=" + Uri.encode("VeriFro $requestId"))
        val intent = Intent(Intent.ACTION_VIEW, uri).setPackage(packageName).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return runCatching { context.startActivity(intent) }.isSuccess
    }

    fun showVerificationProgress(context: Context, phone: String) {
        notify(context, "אימות WhatsApp", "מאמת את חשבון הוואטסאפ $phone…", ongoing = true)
    }

    fun showResultNotification(context: Context, success: Boolean, message: String) {
        notify(context, if (success) "האימות הצליח" else "הפעולה לא הושלמה", message, ongoing = false)
    }

    private fun notify(context: Context, title: String, text: String, ongoing: Boolean) {
        val manager = NotificationManagerCompat.from(context)
        if (!manager.areNotificationsEnabled()) return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "אימות WhatsApp", NotificationManager.IMPORTANCE_HIGH)
            )
        }
        // Tapping the notification brings the app back to the screen that waits for the result.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            PendingIntent.getActivity(context, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setContentIntent(openApp)
            .build()
        runCatching { manager.notify(NOTIFICATION_ID, notification) }
    }
}
