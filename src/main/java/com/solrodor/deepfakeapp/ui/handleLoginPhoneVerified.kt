/*
 * Records a successful phone-OTP login without finishing it. The pending receiver session is
 * cleared, and the verified credentials are packed into a PendingPhoneLoginCompletion held in
 * caller-owned state. The success dialog is then shown, so the login can later be completed from
 * that stored value once the user confirms.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.network.LoginPhoneResponse

/**
 * Prepares the local completion state after the backend verifies the phone OTP for login.
 */
@Suppress("LongParameterList")
internal suspend fun handleLoginPhoneVerified(
    context: Context,
    authToken: String,
    userId: String,
    loginEmail: String,
    userDeviceIdentityId: String,
    enrolledPhoneNumber: String,
    body: LoginPhoneResponse,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>
) {
    // Phone verification is done; login completion waits for the user's confirmation.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_verified_waiting_for_confirmation"
    )
    // If the response has no device_key_alias, a fixed fallback alias is stored.
    // requiresDeviceKeyProof is true when enrollment_completed is true or null, and false only
    // when it is explicitly false.
    setPendingPhoneLoginCompletion(
        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
        completion = PendingPhoneLoginCompletion(
            authToken = authToken,
            userId = userId,
            email = loginEmail,
            deviceIdentityId = userDeviceIdentityId,
            verifiedPhoneNumber = enrolledPhoneNumber,
            deviceKeyAlias = body.device_key_alias ?: "verifro_device_key_v1",
            requiresDeviceKeyProof = body.enrollment_completed != false
        )
    )
    // The message is cleared, loading is stopped and any earlier error is removed, so the success
    // dialog opens over a clean screen.
    setPhoneLoginVerificationMessage(phoneLoginVerificationMessage, "")
    setIsLoading(isLoading, false)
    setErrorMessage(errorMessage, null)
    // The dialog is shown last, after the completion is stored, so it appears only once the
    // pending data is already set.
    setPhoneLoginSuccessDialogVisible(phoneLoginSuccessDialogVisible, true)
}
