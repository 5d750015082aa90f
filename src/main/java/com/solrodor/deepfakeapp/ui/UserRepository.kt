package com.solrodor.deepfakeapp.ui

import android.content.Context
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.session.AuthRepository

/**
 * The server's view of the account's devices, for the trusted-status sync after login. The server
 * lists the account's approved devices (profile/my-phones); the session token goes with the
 * request through ApiClient's AuthInterceptor.
 */
internal class UserRepository(private val context: Context) {

    private suspend fun listedDeviceIds(): List<String> {
        val response = ApiClient.getApiService(context).getMyPhones()
        val body = response.body()
        if (!response.isSuccessful || body?.success != true) {
            throw IllegalStateException("device list unavailable: HTTP ${response.code()}")
        }
        return body.devices.map { it.device_id }
    }

    /** Whether the server lists [deviceId] among the account's devices. */
    suspend fun checkDeviceTrusted(token: String, userId: String, deviceId: String): Boolean =
        deviceId in listedDeviceIds()

    /** The locally recorded trusted device id, when the server still lists it; otherwise null. */
    suspend fun getTrustedStatusDeviceId(token: String, userId: String): String? =
        AuthRepository.getTrustedDeviceId()?.takeIf { it in listedDeviceIds() }
}
