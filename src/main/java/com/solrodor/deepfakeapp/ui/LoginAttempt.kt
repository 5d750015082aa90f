/*
 * Runs one login round trip and routes every result back through the caller's Compose state. The
 * steps run in a fixed order: ensure the device key pair, read its public key and the device
 * identity, build a registered-device proof from that same public key, then send the LoginRequest.
 * Whatever the server returns goes to handleLoginAttempt on the main dispatcher, along with every
 * MutableState holder the caller passed in. This function writes state itself only in its
 * exception path.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import androidx.fragment.app.FragmentActivity

import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.LoginRequest
import com.solrodor.deepfakeapp.security.CryptoManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Background part of a login attempt: prepares the device key and identity,
// builds the registered-device proof, sends the login request and hands the
// response to the main thread. Any exception shows a generic network error.
internal suspend fun CoroutineScope.loginAttempt(
    trimmedUsername: String,
    passwordText: String,
    context: Context,

    // ------------------- Caller-owned state (read-through params). -----------
    //   Written inside withContext(Dispatchers.Main) {...} so UI state only
    //   changes on the main thread.
    pendingUnknownDeviceIncidentToken: MutableState<String?>,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginVerificationMessage: MutableState<String>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    errorMessage: MutableState<String?>,
    pendingUnknownDevicePreferredAction: MutableState<String?>,
    pendingGenericPreferredDeviceAction: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>,
    showReenrollmentForm: MutableState<Boolean>,
    onLoginSuccess: () -> Unit,
    biometricActivity: FragmentActivity?,
    biometricLoginAllowed: MutableState<Boolean>,
    pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    dialogTitle: MutableState<String>,
    username: MutableState<TextFieldValue>,
    pendingEmailVerificationEmail: MutableState<String?>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    passwordAutoFilledLocked: MutableState<Boolean>,
    password: MutableState<TextFieldValue>,
    passwordVisible: MutableState<Boolean>,
    pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    pendingMandatoryPasswordChangeToken: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    // A failure at any step below lands in the single catch, including one thrown by
    // handleLoginAttempt after the switch to the main thread.
    try {
        Log.d("FLOW", "LOGIN CLICK: username=$trimmedUsername")
        // This must run before getPublicKey so a key exists to read. The one publicKey value then
        // feeds both the proof and the request, so the two always match.
        CryptoManager.generateKeyPairIfNeeded()
        val publicKey = CryptoManager.getPublicKey()
        // The identity object built here is used for the request fields and is also passed to
        // handleLoginAttempt, so the response is interpreted against the exact identity that was
        // sent.
        val identity = DeviceIdentityProvider.getDeviceIdentity(context, null)

        Log.d("FLOW", "LOGIN DEVICE IDENTITY prepared device=${identity.deviceId} android=${identity.androidId}")
        // A single service instance serves both the proof call and the login call.
        val api = ApiClient.getApiService(context)
        val registeredDeviceProof = createRegisteredDeviceProof(

            // Build the proof with the same service instance the login
            // request uses.
            api,
            publicKey,
            trimmedUsername
        )
        // credentials may be null. The safe calls then send attestToken and attestSignature as
        // null rather than failing.
        val credentials = registeredDeviceProof.credentials
        // deviceIncidentToken and restoreToken carry state from earlier flows, possibly null, so a
        // repeated attempt can reference a prior unknown-device incident or a pending restore.
        val request = LoginRequest(
            username = trimmedUsername,
            password = passwordText,
            deviceId = identity.deviceId,
            publicKey = publicKey,
            androidId = identity.androidId,
            deviceName = identity.deviceModel,
            simHash = identity.simHash,
            deviceIncidentToken = pendingUnknownDeviceIncidentToken.value,
            restoreToken = RestoreReenrollmentManager.pendingRestoreToken(context),
            attestToken = credentials?.token,
            attestSignature = credentials?.signature
        )
        // The raw response is not checked here; success, refusal and follow-up flows are all told
        // apart inside handleLoginAttempt.
        val response = api.login(request)
        // The handler mutates Compose state, including isLoading, so it is run on the main
        // dispatcher. This path does not clear isLoading itself and leaves that to the handler.
        withContext(Dispatchers.Main) {
            handleLoginAttempt(
                httpResponse = response,
                context = context,
                trimmedUsername = trimmedUsername,
                deviceIdentity = identity,
                reenrollmentLocked = reenrollmentLocked,
                loginMethod = loginMethod,
                phoneLoginVerificationMessage = phoneLoginVerificationMessage,
                phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
                pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
                errorMessage = errorMessage,
                pendingUnknownDevicePreferredAction = pendingUnknownDevicePreferredAction,
                pendingGenericPreferredDeviceAction = pendingGenericPreferredDeviceAction,
                pendingUnknownDeviceIncidentToken = pendingUnknownDeviceIncidentToken,
                rememberMe = rememberMe,
                onNewDeviceActionRequired = onNewDeviceActionRequired,
                pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
                showReenrollmentForm = showReenrollmentForm,
                onLoginSuccess = onLoginSuccess,
                biometricActivity = biometricActivity,
                biometricLoginAllowed = biometricLoginAllowed,
                pendingBiometricEnrollmentContinuation = pendingBiometricEnrollmentContinuation,
                dialogTitle = dialogTitle,
                username = username,
                pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                passwordAutoFilledLocked = passwordAutoFilledLocked,
                password = password,
                passwordVisible = passwordVisible,
                pendingEmailVerificationResendAfterDialog = pendingEmailVerificationResendAfterDialog,
                pendingMandatoryPasswordChangeToken = pendingMandatoryPasswordChangeToken,
                isLoading = isLoading
            )
        }
    } catch (exception: Exception) {
        Log.e("FLOW", "LOGIN EXCEPTION", exception)
        // The error state is written on the main thread as well, matching the rule for
        // caller-owned state.
        withContext(Dispatchers.Main) {
            // The dialog title and the message below are fixed escaped strings, shown the same way
            // whatever the exception was; the real cause goes only to the log.
            dialogTitle.value = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05d4\u05ea\u05d7\u05d1\u05e8\u05d5\u05ea"
            errorMessage.value = "\u05e9\u05d2\u05d9\u05d0\u05ea \u05e8\u05e9\u05ea. \u05dc\u05d0 \u05e0\u05d9\u05ea\u05df \u05dc\u05d4\u05ea\u05d7\u05d1\u05e8 \u05db\u05e8\u05d2\u05e2. \u05d1\u05d3\u05d5\u05e7 \u05d0\u05ea \u05d4\u05d7\u05d9\u05d1\u05d5\u05e8 \u05d5\u05e0\u05e1\u05d4 \u05e9\u05d5\u05d1 \u05d1\u05e2\u05d5\u05d3 \u05e8\u05d2\u05e2."
            // This is the one place this function clears the loading flag, so a failed attempt
            // does not leave the UI stuck in its loading state.
            isLoading.value = false
        }
    }
}
