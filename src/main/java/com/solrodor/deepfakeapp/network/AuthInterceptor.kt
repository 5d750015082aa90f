/*
 * Adds fixed client and version headers to each outgoing request, plus a bearer token and device
 * id when available, then inspects the response. A 426 response passes the request path to
 * UpdateManager. A 401 response has its JSON body peeked for an error code, and only an accepted
 * code clears the stored login. The response itself is returned unchanged to the caller.
 */
package com.solrodor.deepfakeapp.network

import android.content.Context
import android.util.Log
import com.solrodor.deepfakeapp.UpdateManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.session.AuthRepository
import java.util.Locale
import okhttp3.Interceptor
import okhttp3.Response
import org.json.JSONObject

class AuthInterceptor(
    private val context: Context
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // init runs on every request before getToken, so no separate setup call is needed before
        // the interceptor is used.
        AuthRepository.init(context)
        val token = AuthRepository.getToken()

        val request = chain.request().newBuilder().apply {
            header("x-verifro-client-role", "USER_APP")
            header("x-verifro-app-version-code", "339")
            header("x-verifro-app-version-name", "1.0.339")
            header("x-verifro-update-gate-capable", "1")
            // A null or empty token means no Authorization header is sent.
            if (!token.isNullOrEmpty()) {
                header("Authorization", "Bearer $token")
            }
            // If getting the device id throws, the failure is logged and the request still goes
            // out without x-device-id; a blank id is skipped the same way.
            runCatching {
                DeviceIdentityProvider.getOrCreateDeviceId(context.applicationContext).trim()
            }.onFailure { err ->
                Log.w("AUTH", "Unable to attach device context header: ${err.javaClass.simpleName}")
            }.getOrNull()?.let { deviceId ->
                if (deviceId.isNotBlank()) {
                    header("x-device-id", deviceId)
                }
            }
        }.build()

        val response = chain.proceed(request)
        if (response.code == 426) {
            Log.w(
                "UPDATE_GATE",
                "Backend requires app update path=${request.url.encodedPath} current=339"
            )
            UpdateManager.onUpgradeRequiredResponse(context, request.url.encodedPath)
        }

        if (response.code == 401) {
            val authenticationErrorCode = readAuthenticationErrorCode(response)
            if (isAccountBearerAuthenticationFailure(authenticationErrorCode)) {
                Log.d(
                    "AUTH",
                    "Account bearer authentication failed - clearing login session " +
                        "path=${request.url.encodedPath} code=$authenticationErrorCode"
                )
                AuthRepository.logout(context)
            } else {
                Log.w(
                    "AUTH",
                    "401 did not invalidate account login path=${request.url.encodedPath} " +
                        "code=${authenticationErrorCode ?: "UNKNOWN"}"
                )
            }
        }

        return response
    }

    private fun readAuthenticationErrorCode(response: Response): String? {
        return runCatching {
            // peekBody copies at most 16 KiB without consuming the body, so the caller can still
            // read it; any read or parse failure gives null.
            val rawBody = response.peekBody(16 * 1024).string()
            if (rawBody.isBlank()) {
                null
            } else {
                val json = JSONObject(rawBody)
                // optString yields an empty string for a missing key, so the first non-blank value
                // of code and then error wins; for example, {"error":" unauthorized"} gives
                // UNAUTHORIZED.
                sequenceOf(
                    json.optString("code"),
                    json.optString("error")
                )
                    .map { it.trim().uppercase(Locale.ROOT) }
                    .firstOrNull { it.isNotBlank() }
            }
        }.getOrNull()
    }

    /**
     * A null or unlisted code returns false, so the 401 is only logged and the login is kept.
     */
    private fun isAccountBearerAuthenticationFailure(code: String?): Boolean {
        return when (code) {
            "UNAUTHORIZED", "AUTH_REQUIRED" -> true
            else -> false
        }
    }
}
