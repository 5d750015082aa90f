/*
 * Turns the Play Integrity task API into one suspending call. The task's success listener resumes
 * with the token, and the failure listener resumes with the task's error.
 */
package com.solrodor.deepfakeapp.security

import android.content.Context
import com.google.android.play.core.integrity.IntegrityManagerFactory
import com.google.android.play.core.integrity.IntegrityTokenRequest
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Asks Google Play for an integrity token bound to the server's nonce; a failure is thrown to the caller. */
object PlayIntegrityManager {
    /**
     * The integrity manager is built from the application context, so no Activity is held. The
     * nonce is passed on unchanged, so its format is the caller's concern.
     */
    suspend fun requestIntegrityToken(context: Context, nonce: String): String {
        val integrityManager = IntegrityManagerFactory.create(context.applicationContext)
        val request = IntegrityTokenRequest.builder().setNonce(nonce).build()
        // No cancellation handler is registered, so cancelling the coroutine does not cancel the
        // Play task. A later resume on the cancelled continuation is ignored.
        return suspendCancellableCoroutine { continuation ->
            integrityManager.requestIntegrityToken(request)
                .addOnSuccessListener { response -> continuation.resume(response.token()) }
                .addOnFailureListener { error -> continuation.resumeWithException(error) }
        }
    }
}
