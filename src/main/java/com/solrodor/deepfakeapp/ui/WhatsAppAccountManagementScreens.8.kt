package com.solrodor.deepfakeapp.ui

import android.content.Context
import org.json.JSONObject

internal fun whatsAppRemovalEmailMessage(email: String): String {
    // A blank or whitespace-only address is replaced by a generic Hebrew phrase for the account's
    // registered email, so the sentence stays grammatical.
    val value = email.trim().ifBlank { "כתובת המייל הרשומה בחשבון" }
    // The address is wrapped with ltrInline so it keeps left-to-right order inside the
    // right-to-left Hebrew sentence.
    return "נשלח מייל לכתובת ${ltrInline(value)} להשלמת תהליך הסרת חשבון הוואטסאפ לאימות ממכשיר זה"
}

internal fun pendingEmailHelpMessage(email: String, actionText: String): String {
    val value = email.trim().ifBlank { "כתובת המייל הרשומה בחשבון" }
    // actionText is inserted as-is, without trimming or direction wrapping, so callers pass it
    // ready for display.
    return "נשלח מייל לכתובת ${ltrInline(value)} כדי להשלים את התהליך, יש ללחוץ במייל על כפתור $actionText, הקישור תקף ל־24 שעות"
}

/**
 * Saving always resets paused to false, so a new request replaces any paused one and becomes
 * active at once.
 */
private fun savePendingWhatsAppDeviceAdd(context: Context, pending: PendingWhatsAppDeviceAdd) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putString("request_id", pending.requestId)
        .putString("account_id", pending.accountId)
        .putString("phone", pending.phone)
        .putString("nonce", pending.nonce)
        .putString("signature_payload", pending.signaturePayload)
        .putString("expires_at", pending.expiresAt)
        .putBoolean("paused", false)
        .apply()
}

// Returns the stored request regardless of the paused flag; expiresAt may be empty.
private fun readStoredPendingWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    val prefs = context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
    val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
    val accountId = prefs.getString("account_id", null)?.trim().orEmpty()
    val phone = prefs.getString("phone", null)?.trim().orEmpty()
    val nonce = prefs.getString("nonce", null)?.trim().orEmpty()
    val signaturePayload = prefs.getString("signature_payload", null)?.trim().orEmpty()
    val expiresAt = prefs.getString("expires_at", null)?.trim().orEmpty()
    // Every field except expiresAt must be non-blank after trimming; a record with any of them
    // missing reads as no request at all.
    if (requestId.isBlank() || accountId.isBlank() || phone.isBlank() || nonce.isBlank() || signaturePayload.isBlank()) return null
    return PendingWhatsAppDeviceAdd(requestId, accountId, phone, nonce, signaturePayload, expiresAt)
}

// Only an active (not paused) request is pending.
private fun loadPendingWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    // A missing flag defaults to false, so a stored request with no "paused" key counts as active.
    if (context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppDeviceAdd(context)
}

// Only a paused request can be retried.
private fun loadRetryableWhatsAppDeviceAdd(context: Context): PendingWhatsAppDeviceAdd? {
    // This is the exact complement of the active check, so a stored request is returned by one
    // loader or the other, never both.
    if (!context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppDeviceAdd(context)
}

/**
 * Only the flag changes; the stored fields stay, so the request can later be read as retryable.
 */
private fun pausePendingWhatsAppDeviceAdd(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", true)
        .apply()
}

private fun resumePendingWhatsAppDeviceAdd(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", false)
        .apply()
}

private fun clearPendingWhatsAppDeviceAdd(context: Context) {
    // Clearing wipes the whole file, including the paused flag, so both loaders return null
    // afterwards.
    context.getSharedPreferences("verifro_whatsapp_device_add", Context.MODE_PRIVATE).edit().clear().apply()
}

private fun savePendingWhatsAppEnrollment(context: Context, pending: PendingWhatsAppEnrollment) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putString("request_id", pending.requestId)
        .putString("phone", pending.phone)
        .putString("nonce", pending.nonce)
        .putString("signature_payload", pending.signaturePayload)
        .putString("expires_at", pending.expiresAt)
        .putBoolean("paused", false)
        .apply()
}

// Returns the stored enrollment regardless of the paused flag; expiresAt may be empty.
private fun readStoredPendingWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    val prefs = context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
    val requestId = prefs.getString("request_id", null)?.trim().orEmpty()
    val phone = prefs.getString("phone", null)?.trim().orEmpty()
    val nonce = prefs.getString("nonce", null)?.trim().orEmpty()
    val signaturePayload = prefs.getString("signature_payload", null)?.trim().orEmpty()
    val expiresAt = prefs.getString("expires_at", null)?.trim().orEmpty()
    // Unlike the device-add record, an enrollment carries no account id, so only these four fields
    // are required.
    if (requestId.isBlank() || phone.isBlank() || nonce.isBlank() || signaturePayload.isBlank()) return null
    return PendingWhatsAppEnrollment(requestId, phone, nonce, signaturePayload, expiresAt)
}

private fun loadPendingWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    if (context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppEnrollment(context)
}

private fun loadRetryableWhatsAppEnrollment(context: Context): PendingWhatsAppEnrollment? {
    if (!context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).getBoolean("paused", false)) return null
    return readStoredPendingWhatsAppEnrollment(context)
}

private fun pausePendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", true)
        .apply()
}

private fun resumePendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE)
        .edit()
        .putBoolean("paused", false)
        .apply()
}

private fun clearPendingWhatsAppEnrollment(context: Context) {
    context.getSharedPreferences("verifro_whatsapp_enrollment", Context.MODE_PRIVATE).edit().clear().apply()
}

internal fun apiErrorCode(rawBody: String?): String? {
    val body = rawBody ?: return null
    if (body.isBlank()) return null
    // A body that is not a JSON object, or an object without a non-blank "error" string, yields
    // null rather than an exception.
    return runCatching { JSONObject(body).optString("error") }
        .getOrNull()
        ?.takeIf { it.isNotBlank() }
}
