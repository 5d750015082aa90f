/*
 * Finishes registration once the register-full response has arrived. When a user id is present, it
 * saves that id and the trusted device identity. It then clears the pending verification and
 * continuation records, both the receiver-side copies and the Compose copy. Finally it hands the
 * user data to the caller, resets the UI flags and navigates on. The scope argument is unused; all
 * input comes through the constructor.
 */
package com.solrodor.deepfakeapp.ui

import android.util.Log

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.PendingRegistrationContinuation
import com.solrodor.deepfakeapp.network.RegisterFullResponse
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager

import kotlinx.coroutines.CoroutineScope

// Registration step: persists the session and trusted device, clears pending state and moves on.
internal class RegisterNewUserCompleted(
    private val userId: String,
    private val context: android.content.Context,
    private val body: RegisterFullResponse,
    private val trustedDeviceToken: String,
    private val pendingContinuation: PendingRegistrationContinuation,
    private val registrationDevicePreferences: android.content.SharedPreferences,
    private val onUserLoaded: (UserData) -> Unit,
    private val userData: UserData,
    private val onNavigateNext: () -> Unit,
    private val pendingRegistrationContinuation: androidx.compose.runtime.MutableState<PendingRegistrationContinuation?>,
    private val isSaving: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationInProgress: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationMessage: androidx.compose.runtime.MutableState<String>,
    private val phoneVerificationSucceededAwaitingContinue: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A blank id skips both persistence calls, but the cleanup, flag resets and navigation
        // below still run.
        if (userId.isNotBlank()) {
            SessionManager.saveUserId(context, userId)
            // The identity id prefers user_device_identity_id and falls back to identity_id. A
            // fixed key alias is used when the response gives none, and flags are persisted
            // immediately.
            AuthRepository.saveTrustedDeviceIdentity(
                context = context,
                trustedDeviceIdentityId = body.user_device_identity_id ?: body.identity_id,
                trustedDeviceToken = trustedDeviceToken,
                registeredPhoneNumber = pendingContinuation.phoneNumber,
                keyAlias = body.device_key_alias ?: "verifro_device_key",
                persistFlagsImmediately = true,
            )
            Log.d("FLOW", "Trusted device identity persisted after completed register-full")
        }
        // Both receiver records are cleared with the same reason tag. The Compose copy is nulled
        // next, so no pending continuation is left in storage or in state.
        IncomingCallReceiver.clearPendingPhoneVerificationState(context, "registration_completed")
        IncomingCallReceiver.clearPendingRegistrationContinuation(context, "registration_completed")
        pendingRegistrationContinuation.value = null
        registrationDevicePreferences.edit().remove("device_description").apply()
        // The user data is delivered and every busy and verification flag is lowered, including
        // phoneVerificationSucceededAwaitingContinue, before onNavigateNext runs last.
        onUserLoaded(userData)
        isSaving.value = false
        phoneVerificationInProgress.value = false
        phoneVerificationMessage.value = ""
        phoneVerificationSucceededAwaitingContinue.value = false
        onNavigateNext()
    }
}
