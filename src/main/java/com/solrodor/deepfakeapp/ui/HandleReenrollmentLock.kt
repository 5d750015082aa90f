/*
 * Handles a phone login that comes back locked for reenrollment. It first drops the pending phone
 * verification, then clears the loading flag and the verification message. It then passes the rest
 * of the login screen state to routeDurableReenrollmentLock, along with the request id and
 * message. Nothing is written after that call, so whatever the route sets in the shared states
 * stays in place.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext

internal suspend fun handleReenrollmentLock(
    context: Context,
    reenrollmentRequestId: String?,
    message: String?,
    isLoading: MutableState<Boolean>,
    phoneLoginVerificationMessage: MutableState<String>,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>
) {
    // The label passed here names this outcome: a phone login blocked by the reenrollment lock.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context,
        "login_phone_reenrollment_locked"
    )
    isLoading.value = false
    phoneLoginVerificationMessage.value = ""

    // The incoming message is forwarded as approvalMessage. Both it and the request id may be
    // null.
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
        approvalMessage = message
    )
}
