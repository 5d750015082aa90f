package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.BiometricChallengeRequest
import com.solrodor.deepfakeapp.network.BiometricVerifyRequest
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.security.BiometricLoginManager
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun startBiometricLogin(
    activity: FragmentActivity?,
    context: Context,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    rememberMe: MutableState<Boolean>
) {
    // The email is normalized the same way as when it was stored, so the enrollment lookup and the
    // server requests use one key.
    val email = SessionManager.getLastLoginEmail(context).trim().lowercase()

    if (activity == null || email.isBlank() || !BiometricLoginManager.isEnrollmentActive(context, email)) {
        dialogTitle.value = "כניסה ביומטרית"
        errorMessage.value = "כניסה ביומטרית אינה זמינה במכשיר זה"
        return
    }

    // Availability checks can throw on some devices. Any failure is treated as "unavailable"
    // rather than letting it crash the login screen.
    val canUseBiometrics = runCatching {
        BiometricLoginManager.isBiometricAvailable(activity) && BiometricLoginManager.hasKey()
    }.getOrDefault(false)

    if (!canUseBiometrics) {
        dialogTitle.value = "כניסה ביומטרית"
        errorMessage.value = "כניסה ביומטרית אינה זמינה במכשיר זה"
        return
    }

    // The error is cleared before the request so a message from an earlier attempt is not shown
    // alongside the new one.
    isLoading.value = true
    errorMessage.value = null

    CoroutineScope(Dispatchers.IO).launch {
        try {
            val apiService = ApiClient.getApiService(context)
            val challengeResponse = apiService.createBiometricLoginChallenge(
                BiometricChallengeRequest(email = email)
            )

            val challengeBody = challengeResponse.body()
            val challenge = challengeBody?.challenge.orEmpty()
            val challengeToken = challengeBody?.challenge_token.orEmpty()

            // A 2xx response still counts as a failure unless success is set and both the
            // challenge and its token are non-blank; signing an empty challenge would be useless.
            if (!challengeResponse.isSuccessful || challengeBody == null || !challengeBody.success || challenge.isBlank() || challengeToken.isBlank()) {
                // The server no longer knows this enrollment
                if (challengeResponse.code() == 404) {
                    // Only a 404 clears the local enrollment flag. Other failures keep it, so a
                    // transient error does not disable biometric login.
                    BiometricLoginManager.clearEnrollmentActive(context)
                }
                withContext(Dispatchers.Main) {
                    handleBiometricChallengeResult(
                        challengeBody = challengeBody,
                        dialogTitle = dialogTitle,
                        errorMessage = errorMessage,
                        isLoading = isLoading,
                    )
                }
                return@launch
            }

            // The signed bytes are the challenge string's UTF-8 encoding; this must match how the
            // server encodes the challenge when it checks the signature.
            val signature = BiometricLoginManager.authenticateAndSign(activity, challenge.toByteArray(Charsets.UTF_8))

            val verifyResponse = apiService.verifyBiometricLogin(
                BiometricVerifyRequest(
                    email = email,
                    challenge_token = challengeToken,
                    signature = signature,
                )
            )

            // Every UI state update is switched back to Main, since these MutableStates back
            // Compose UI and the request runs on IO.
            withContext(Dispatchers.Main) {
                handleBiometricVerifyResult(
                    response = verifyResponse,
                    body = verifyResponse.body(),
                    context = context,
                    email = email,
                    onLoginSuccess = onLoginSuccess,
                    rememberMe = rememberMe,
                    dialogTitle = dialogTitle,
                    errorMessage = errorMessage,
                    isLoading = isLoading,
                )
            }
        } catch (e: Exception) {
            withContext(Dispatchers.Main) {
                handleBiometricLoginError(e, dialogTitle, errorMessage, isLoading)
            }
        }
    }
}

/**
 * Restore re-enrollment entries are kept in local state; all other entries are
 * handed to the caller.
 */
private fun openDeviceActionEntry(
    onDeviceActionEntry: (DeviceAdditionEntryContext) -> Unit,
    deviceAdditionContext: MutableState<DeviceAdditionEntryContext?>,
    context: DeviceAdditionEntryContext,
) {
    if (context.restoreReenrollment) {
        deviceAdditionContext.value = context
    } else {
        onDeviceActionEntry(context)
    }
}

private fun markReenrollmentLocked(
    context: Context,
    isOptedOut: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    password: MutableState<String>,
    isPhoneVerifying: MutableState<Boolean>,
    pendingPhoneCompletion: MutableState<PendingPhoneLoginCompletion?>,
    recoveryAccessToken: String? = null,
) {
    RestoreReenrollmentManager.markDeviceReenrollmentLocked(
        context = context,
        recoveryAccessToken = recoveryAccessToken?.trim()?.takeIf { it.isNotBlank() },
    )
    // Locking forces the screen back to email/password and clears the typed password and any
    // half-finished phone login, so no earlier credential carries past the lock.
    isOptedOut.value = true
    loginMethod.value = LoginMethod.EMAIL_PASSWORD
    password.value = ""
    isPhoneVerifying.value = false
    pendingPhoneCompletion.value = null
}

private fun routeDurableReenrollmentLock(
    context: Context,
    isOptedOut: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    password: MutableState<String>,
    isPhoneVerifying: MutableState<Boolean>,
    pendingPhoneCompletion: MutableState<PendingPhoneLoginCompletion?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onDeviceActionEntry: (DeviceAdditionEntryContext) -> Unit,
    deviceAdditionContext: MutableState<DeviceAdditionEntryContext?>,
    recoveryAccessToken: String?,
    lockMessage: String?,
    replacementEmail: String? = null,
    replacementDeviceToken: String? = null,
    replacementDeviceId: String? = null,
) {
    // Trimmed here so the blank check below and the stored token agree. A whitespace-only token
    // counts as missing, and markReenrollmentLocked then stores null for it.
    val safeRecoveryAccessToken = recoveryAccessToken?.trim().orEmpty()
    markReenrollmentLocked(
        context = context,
        isOptedOut = isOptedOut,
        loginMethod = loginMethod,
        password = password,
        isPhoneVerifying = isPhoneVerifying,
        pendingPhoneCompletion = pendingPhoneCompletion,
        recoveryAccessToken = safeRecoveryAccessToken,
    )
    // Without a recovery token the device stays locked and the user is sent back to email and
    // password; the session is kept and no re-enrollment entry is opened.
    if (safeRecoveryAccessToken.isBlank()) {
        dialogTitle.value = "נדרש עדכון נתוני הטלפון"
        errorMessage.value =
            lockMessage?.trim()?.takeIf { it.isNotBlank() }
                ?: "נדרש להשלים עדכון מאובטח של נתוני הטלפון. כדי להתחיל יש להזדהות באמצעות המייל והסיסמה."
        return
    }

    // Only once a recovery token exists is the current session dropped. init comes first so that
    // logout runs against an initialized repository.
    AuthRepository.init(context)
    AuthRepository.logout(context)
    val safeLockMessage =
        lockMessage?.trim()?.takeIf { it.isNotBlank() }
            ?: "יש להשלים את עדכון נתוני הטלפון לפני כל פעולה אחרת."
    val safeReplacementDeviceToken = replacementDeviceToken?.trim().orEmpty()
    val safeReplacementDeviceId = replacementDeviceId?.trim().orEmpty()
    val safeReplacementEmail = replacementEmail?.trim()?.lowercase().orEmpty()
    // A non-blank recovery token always reaches here, so the context built below has
    // restoreReenrollment = true and openDeviceActionEntry keeps it in local state rather than
    // handing it to the caller.
    openDeviceActionEntry(
        onDeviceActionEntry = onDeviceActionEntry,
        deviceAdditionContext = deviceAdditionContext,
        context = DeviceAdditionEntryContext(
            safeLockMessage,
            safeReplacementDeviceToken,
            safeReplacementDeviceId,
            safeReplacementEmail,
            "",
            0,
            listOf(
                DeviceActionOptionDto(
                    "REENROLL_EXISTING_DEVICE",
                    "עדכון נתוני הטלפון",
                )
            ),
            rememberMe.value,
            "REENROLL_EXISTING_DEVICE",
            restoreReenrollment = true,
        ),
    )
}
