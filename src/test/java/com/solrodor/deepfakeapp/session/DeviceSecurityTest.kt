package com.solrodor.deepfakeapp.session

import android.content.Context
import android.os.Looper
import com.solrodor.deepfakeapp.AppHost
import com.solrodor.deepfakeapp.OutgoingVerificationManager
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.security.CryptoManager
import com.solrodor.deepfakeapp.ui.createRegisteredDeviceProof
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The device key pair and Play Integrity, as the login and call flows use them. */
@RunWith(RobolectricTestRunner::class)
class DeviceSecurityTest {
    @get:Rule val host = AppHost()

    private val app: Context get() = RuntimeEnvironment.getApplication()

    // The key is made once: the public key stored at registration still matches at the next login,
    // and the device proof the login flow signs verifies with it on the server.
    @Test fun deviceKeyMadeOnceAndItsProofVerifiesWithStoredKey() = runBlocking {
        CryptoManager.generateKeyPairIfNeeded()
        val stored = CryptoManager.getPublicKey()
        CryptoManager.generateKeyPairIfNeeded()
        val proof = createRegisteredDeviceProof(ApiClient.getApiService(app), CryptoManager.getPublicKey(), "dana@example.com")
        assertTrue(host.login.proofValid(proof.credentials!!.token, proof.credentials!!.signature, stored))
    }

    // Without Google Play the integrity request fails; the attestation turns that into a degraded,
    // non-blocking decision instead of an error or a wait.
    @Test fun playIntegrityFailureIsDegradedDecision() {
        val decision = CoroutineScope(Dispatchers.IO).async {
            OutgoingVerificationManager.performPlayIntegrityAttestation(app, "session-1", "device-1")
        }
        val deadline = System.currentTimeMillis() + 15_000
        while (!decision.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("no answer within 15 s", decision.isCompleted)
        val result = runBlocking { decision.await() }
        assertEquals("ATTESTATION_EXCEPTION", result.reason)
        assertFalse(result.verified || result.shouldBlock)
    }
}
