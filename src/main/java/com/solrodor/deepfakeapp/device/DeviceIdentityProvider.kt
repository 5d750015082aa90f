/*
 * Builds an identity record for the device from a persisted random id, the Settings ANDROID_ID,
 * Build fields and telephony data. getDeviceIdentity is the entry point: it throws when ANDROID_ID
 * is missing or blank, then reuses or creates the stored UUID and reads SIM details through
 * readSimInfo. The SIM fields are joined and hashed with sha256 only when a subscription id was
 * found. The stored id lives under one key of the private "app_prefs" preferences, which
 * getOrCreateDeviceId and resetDeviceIdForRestore share.
 */
package com.solrodor.deepfakeapp.device

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat
import java.security.MessageDigest
import java.util.UUID

object DeviceIdentityProvider {
    /**
     * simHash holds 64 lowercase hex characters or null, while carrierName, simCountryIso and
     * networkOperator are kept as read and are not hashed.
     */
    data class DeviceIdentity(
        val deviceId: String,
        val androidId: String,
        val deviceModel: String,
        val simHash: String?,
        val carrierName: String?,
        val simCountryIso: String?,
        val networkOperator: String?
    )

    private const val PREFS_NAME = "app_prefs"
    private const val DEVICE_ID_KEY = "device_id"

    /**
     * Returns the stored id unless it is missing or blank; otherwise a new random UUID is saved
     * with apply, which writes in the background, and is returned at once.
     */
    fun getOrCreateDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val existing = prefs.getString(DEVICE_ID_KEY, null)
        if (!existing.isNullOrBlank()) return existing
        val newId = UUID.randomUUID().toString()
        prefs.edit().putString(DEVICE_ID_KEY, newId).apply()
        return newId
    }

    /**
     * Removes the stored device id and generates a fresh one.
     * Only the device id entry is edited; every other preference stays intact.
     */
    fun resetDeviceIdForRestore(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit()
            .remove(DEVICE_ID_KEY)
            .commit() // Blocking write so the removal is persisted before a new id is created.
        // The key was just removed, so this call always creates and stores a new UUID.
        return getOrCreateDeviceId(context)
    }

    fun getDeviceIdentity(context: Context, phoneNumber: String? = null): DeviceIdentity {
        val androidId = getAndroidId(context) ?: throw IllegalStateException("ANDROID_ID is unavailable")
        val deviceId = getOrCreateDeviceId(context)
        val deviceModel = buildDeviceModel()
        val simInfo = readSimInfo(context, phoneNumber)

        // Joins subscription id, carrier, country and operator with "|", dropping null or blank
        // parts. For example, id 3, carrier "Acme", no country and operator "310260" give
        // "3|Acme|310260". Without a subscription id the result is null even when other parts
        // exist, so no hash is made.
        val simHash = listOf(
            simInfo.subscriptionId?.toString(),
            simInfo.simCarrierName,
            simInfo.simCountryIso,
            simInfo.networkOperator
        )
            .mapNotNull { it?.trim() }
            .filter { it.isNotBlank() }
            .joinToString("|")
            .let { if (simInfo.subscriptionId == null || it.isBlank()) null else it }

        return DeviceIdentity(
            deviceId = deviceId,
            androidId = androidId,
            deviceModel = deviceModel,
            simHash = simHash?.let { sha256(it) },
            carrierName = simInfo.simCarrierName,
            simCountryIso = simInfo.simCountryIso,
            networkOperator = simInfo.networkOperator
        )
    }

    private fun getAndroidId(context: Context): String? {
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Blank Build fields are skipped, while the sdk part is always present, e.g.
     * "Maker|ModelX|devname|prodname|sdk_34".
     */
    private fun buildDeviceModel(): String {
        return listOf(
            Build.MANUFACTURER,
            Build.MODEL,
            Build.DEVICE,
            Build.PRODUCT,
            "sdk_${Build.VERSION.SDK_INT}"
        )
            .map { it?.trim().orEmpty() }
            .filter { it.isNotBlank() }
            .joinToString("|")
    }

    private data class SimInfo(
        val subscriptionId: Int? = null,
        val simCarrierName: String? = null,
        val simCountryIso: String? = null,
        val networkOperator: String? = null
    )

    @SuppressLint("MissingPermission")
    private fun readSimInfo(context: Context, phoneNumber: String?): SimInfo {
        /**
         * Without READ_PHONE_STATE only the TelephonyManager operator and SIM country are
         * returned, with no subscription id, so getDeviceIdentity sets simHash to null.
         */
        val hasPhonePermission = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) == PackageManager.PERMISSION_GRANTED

        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        /**
         * runCatching turns any exception from these reads into null instead of letting it
         * propagate.
         */
        val fallbackOperator = runCatching { tm?.networkOperator?.takeIf { it.isNotBlank() } }.getOrNull()
        val fallbackCountry = runCatching { tm?.simCountryIso?.takeIf { it.isNotBlank() } }.getOrNull()

        if (!hasPhonePermission) {
            return SimInfo(
                networkOperator = fallbackOperator,
                simCountryIso = fallbackCountry
            )
        }

        val subscriptionManager =
            context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as? SubscriptionManager
        /**
         * The subscription whose number ends like phoneNumber is used; otherwise the first active
         * one, so on multi-SIM devices the identity follows whichever one the list returns first;
         * failures here yield null rather than throwing.
         */
        val activeInfo = runCatching {
            val subscriptions = subscriptionManager?.activeSubscriptionInfoList
            // Keeps the last nine digits of the phone number; with fewer than nine digits no
            // number match is tried. For example, "+1 (555) 123-4567" becomes "15551234567" and
            // then "551234567".
            val wantedDigits = phoneNumber?.filter { it.isDigit() }?.takeLast(9)?.takeIf { it.length == 9 }
            @Suppress("DEPRECATION")
            subscriptions?.firstOrNull { wantedDigits != null && it.number.orEmpty().filter { c -> c.isDigit() }.endsWith(wantedDigits) }
                ?: subscriptions?.firstOrNull()
        }.getOrNull()

        /**
         * Carrier falls back to simOperatorName and country to fallbackCountry, but
         * networkOperator always comes from TelephonyManager, never from the subscription.
         */
        val carrier = activeInfo?.carrierName?.toString()?.takeIf { it.isNotBlank() }
            ?: runCatching { tm?.simOperatorName?.takeIf { it.isNotBlank() } }.getOrNull()
        val subId = activeInfo?.subscriptionId
        val country = activeInfo?.countryIso?.takeIf { it.isNotBlank() } ?: fallbackCountry

        return SimInfo(
            subscriptionId = subId,
            simCarrierName = carrier,
            simCountryIso = country,
            networkOperator = fallbackOperator
        )
    }

    private fun sha256(value: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, so the 32-byte digest becomes 64
        // characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }
}
