package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.BiometricEnrollRequest
import com.solrodor.deepfakeapp.security.BiometricLoginManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// State accessors used by the login composables and the biometric enrollment flow
// that runs after a verified login.

private fun isReenrollmentLocked(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setReenrollmentLocked(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isLoginInProgress(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setLoginInProgress(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isRememberMe(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun isRecoveryVisible(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun getDeviceAdditionContext(state: MutableState<DeviceAdditionEntryContext?>): DeviceAdditionEntryContext? {
    return state.value
}

private fun setBiometricLoginAllowed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isBiometricLoginAllowed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun getPendingBiometricEnrollmentContinuation(state: MutableState<(() -> Unit)?>): (() -> Unit)? {
    return state.value
}

private suspend fun enrollBiometricAfterVerifiedLogin(
    activity: FragmentActivity?,
    context: Context,
    reenrollmentLocked: MutableState<Boolean>,
    biometricLoginAllowed: MutableState<Boolean>,
    emailForBiometric: String
): Boolean {
    // The email is trimmed and lowercased so the enrollment record matches whatever casing or
    // spacing the user typed.
    val normalizedEmail = emailForBiometric.trim().lowercase()
    val emailPresentForLog = normalizedEmail.isNotBlank()
    // Only whether an email is present is logged, never the address itself.
    Log.d("BIOMETRIC_LOGIN", "Enrollment check started emailPresent=$emailPresentForLog")
    if (activity == null || normalizedEmail.isBlank()) {
        Log.i("BIOMETRIC_LOGIN", "Enrollment skipped: activity/email unavailable")
        return false
    }

    // An active enrollment with a stored key needs no new server call; only the allowed flag is
    // refreshed. If hasKey throws it counts as no key, so enrollment runs again.
    if (BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)) {
        val hasStoredKey = runCatching { BiometricLoginManager.hasKey() }.getOrDefault(false)
        if (hasStoredKey) {
            val strongAuthResult = BiometricLoginManager.biometricStrongAuthResult(activity)
            setBiometricLoginAllowed(
                biometricLoginAllowed,
                !isReenrollmentLocked(reenrollmentLocked) && strongAuthResult == 0
            )
            Log.d(
                "BIOMETRIC_LOGIN",
                "Enrollment already active: reenrollmentLocked=${isReenrollmentLocked(reenrollmentLocked)} " +
                    "strongAuthResult=$strongAuthResult biometricLoginAllowed=${isBiometricLoginAllowed(biometricLoginAllowed)}"
            )
            // Returns false even though enrollment is active, so the caller relies on
            // isEnrollmentActive to still show the activation notice.
            return false
        }
    }

    val biometricAvailable = BiometricLoginManager.isBiometricAvailable(activity)

    if (!biometricAvailable) {
        Log.i("BIOMETRIC_LOGIN", "Enrollment skipped: BIOMETRIC_STRONG unavailable")
        return false
    }

    return try {
        Log.d("BIOMETRIC_LOGIN", "Creating/reading biometric Keystore key")
        // The key pair must exist before publicKeyPem is read for the request body.
        BiometricLoginManager.ensureKeyPair()
        val response = ApiClient.getApiService(context).enrollBiometricLogin(
            BiometricEnrollRequest(BiometricLoginManager.publicKeyPem())
        )
        val body = response.body()
        Log.d("BIOMETRIC_LOGIN", "Enrollment HTTP=${response.code()} success=${body?.success} code=${body?.code} message=${body?.message}")
        // Both a 2xx status and success == true in the body are required; a 2xx reply with a
        // missing or false success flag counts as rejection.
        if (response.isSuccessful && body?.success == true) {
            BiometricLoginManager.markEnrollmentActive(context, normalizedEmail)
            // Permission is recomputed after enrollment because the lock, the key or biometric
            // availability may not hold even when the server accepted.
            setBiometricLoginAllowed(biometricLoginAllowed, !isReenrollmentLocked(reenrollmentLocked) && BiometricLoginManager.hasKey() && BiometricLoginManager.isBiometricAvailable(activity))
            Log.d("BIOMETRIC_LOGIN", "Enrollment completed successfully")
            true
        } else {
            // On rejection or any exception the enrollment mark is cleared and biometric login is
            // disabled, so no half-enrolled state is left behind.
            BiometricLoginManager.clearEnrollmentActive(context)
            setBiometricLoginAllowed(biometricLoginAllowed, false)
            Log.w("BIOMETRIC_LOGIN", "Enrollment rejected by server")
            false
        }
    } catch (ex: Exception) {
        BiometricLoginManager.clearEnrollmentActive(context)
        setBiometricLoginAllowed(biometricLoginAllowed, false)
        Log.e("BIOMETRIC_LOGIN", "Biometric enrollment failed", ex)
        false
    }
}

private fun continueAfterBiometricEnrollment(
    context: Context,
    activity: FragmentActivity?,
    reenrollmentLocked: MutableState<Boolean>,
    biometricLoginAllowed: MutableState<Boolean>,
    pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String>,
    emailForBiometric: String,
    onComplete: () -> Unit
) {
    // The network and keystore work runs on IO; only the notice handling returns to Main, since it
    // touches UI state and the dialog.
    CoroutineScope(Dispatchers.IO).launch {
        val normalizedEmail = emailForBiometric.trim().lowercase()
        val newlyEnrolled = enrollBiometricAfterVerifiedLogin(
            activity = activity,
            context = context,
            reenrollmentLocked = reenrollmentLocked,
            biometricLoginAllowed = biometricLoginAllowed,
            emailForBiometric = normalizedEmail
        )
        // A blank email always yields false for both checks, so no notice is shown without an
        // email.
        val biometricActive = normalizedEmail.isNotBlank() &&
            BiometricLoginManager.isEnrollmentActive(context, normalizedEmail)
        val alreadyShown = normalizedEmail.isNotBlank() &&
            BiometricLoginManager.isActivationNoticeShown(context, normalizedEmail)
        // The notice appears at most once per email: on new enrollment or an existing active one,
        // unless it was already recorded as shown.
        val shouldShowActivationNotice = (newlyEnrolled || biometricActive) && !alreadyShown
        Log.d(
            "BIOMETRIC_LOGIN",
            "Activation notice decision: newlyEnrolled=$newlyEnrolled enrollmentActive=$biometricActive " +
                "activationNoticeShown=$alreadyShown show=$shouldShowActivationNotice"
        )
        withContext(Dispatchers.Main) {
            showActivationNotice(
                shouldShowNotice = shouldShowActivationNotice,
                onComplete = onComplete,
                context = context,
                normalizedEmail = normalizedEmail,
                pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage
            )
        }
    }
}
