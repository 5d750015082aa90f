package com.solrodor.deepfakeapp.network

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.stubs.BackendStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * What every request rests on: ApiClient pointed at the stand-in by the address setting,
 * AuthInterceptor's headers, Gson's snake_case fields, and the 401/426 answers.
 */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val seen = mutableListOf<Map<String, String>>()
    private var reply = BackendStub.Reply(200, mapOf("id" to "u1", "full_name" to "דנה כהן", "email" to "dana@example.com",
        "phone_number" to "+972541234567", "phone_verified" to true))

    // The server's profile endpoint, answering what the test sets and recording the headers it got.
    @get:Rule val host = AppHost { route("GET", "profile") { req -> seen += req.headers; reply } }

    private val app: Context get() = RuntimeEnvironment.getApplication()
    private val api get() = ApiClient.getApiService(app)

    @Before fun noSession() {
        AuthRepository.init(app)
        AuthRepository.logout(app)
    }

    // Every request carries the client headers and this device's id; the bearer only once a token
    // is saved. The snake_case body is read into ProfileResponse.
    @Test fun interceptorSendsClientHeadersAndSavedBearer() = runBlocking {
        api.getProfile()
        AuthRepository.saveToken("tok-1")
        val profile = api.getProfile().body()!!
        val (anonymous, signedIn) = seen
        assertNull(anonymous["authorization"])
        assertEquals("Bearer tok-1", signedIn["authorization"])
        for (headers in seen) {
            assertEquals("USER_APP", headers["x-verifro-client-role"])
            assertEquals("339", headers["x-verifro-app-version-code"])
            assertEquals(DeviceIdentityProvider.getOrCreateDeviceId(app), headers["x-device-id"])
        }
        assertEquals(listOf("דנה כהן", "+972541234567", "true"),
            listOf(profile.full_name, profile.phone_number, profile.phone_verified.toString()))
    }

    // Only a 401 whose code (read before "error") is UNAUTHORIZED/AUTH_REQUIRED ends the session.
    @Test fun only401UnauthorizedCodeLogsOut() = runBlocking {
        AuthRepository.saveToken("tok-2")
        reply = BackendStub.Reply(401, mapOf("code" to "DEVICE_PROOF_INVALID", "error" to "UNAUTHORIZED"))
        assertEquals(401, api.getProfile().code())
        assertEquals("tok-2", AuthRepository.getToken())
        reply = BackendStub.Reply(401, mapOf("error" to " unauthorized"))
        api.getProfile()
        assertNull(AuthRepository.getToken())
    }

    // A 426 reaches the update gate (its notice) and is still handed to the caller.
    @Test fun upgradeRequiredReachesUpdateGate() = runBlocking {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        reply = BackendStub.Reply(426, mapOf("error" to "UPGRADE_REQUIRED"))
        assertEquals(426, api.getProfile().code())
        val notices = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(listOf("נדרש עדכון לאפליקציה"),
            notices.map { shadowOf(it).contentTitle.toString() })
    }
}
