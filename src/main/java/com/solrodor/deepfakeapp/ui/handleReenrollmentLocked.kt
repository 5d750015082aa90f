/*
 * Reacts to a phone-login start that the backend refused because re-enrollment is locked. It
 * clears the pending phone-verification session and stops the loading indicator. Everything else
 * goes to routeDurableReenrollmentLock, which receives the screen state, the remember-me flag, the
 * pending entry-context state and the new-device callback. The request id and the start message
 * come from the start response, may be null, and are forwarded as requestId and approvalMessage.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext

/**
 * Clears the pending phone verification and routes the re-enrollment lock returned when starting phone login.
 */
@Suppress("LongParameterList")
internal suspend fun handleReenrollmentLocked(
    context: Context,
    reenrollmentRequestId: String?,
    startMessage: String?,
    isLoading: MutableState<Boolean>,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginVerificationMessage: MutableState<String>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>
) {
    // Each handler passes its own reason string, and this one marks the re-enrollment lock path.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_start_reenrollment_locked"
    )
    // Loading is stopped here because routeDurableReenrollmentLock is not given the isLoading
    // state.
    setIsLoading(isLoading, false)
    // Both nullable inputs are passed through unchanged, so how a null request id or message is
    // handled is left to the router.
    routeDurableReenrollmentLock(
        context = context,
        reenrollmentLocked = reenrollmentLocked,
        loginMethod = loginMethod,
        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion,
        dialogTitle = dialogTitle,
        errorMessage = errorMessage,
        rememberMe = rememberMe,
        onNewDeviceActionRequired = onNewDeviceActionRequired,
        pendingReenrollmentEntryContext = pendingReenrollmentEntryContext,
        requestId = reenrollmentRequestId,
        approvalMessage = startMessage
    )
}
