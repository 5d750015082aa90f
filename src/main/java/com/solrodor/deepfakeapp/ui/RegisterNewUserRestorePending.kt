/*
 * Copies the continuation currently in the shared Ref into Compose state. It reads the element
 * when invoke runs, so the latest value is published, and a null element clears the pending
 * continuation.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.PendingRegistrationContinuation

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope

// Registration step: publishes the active continuation as the pending registration continuation.
internal class RegisterNewUserRestorePending(
    private val activeContinuation: Ref.ObjectRef<PendingRegistrationContinuation?>,
    private val pendingRegistrationContinuation: androidx.compose.runtime.MutableState<PendingRegistrationContinuation?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        pendingRegistrationContinuation.value = activeContinuation.element
    }
}
