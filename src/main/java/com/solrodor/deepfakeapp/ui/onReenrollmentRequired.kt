/*
 * Moves a phone login into the device reenrollment flow. It clears the pending phone verification,
 * stops loading, locks the screen into reenrollment through markReenrollmentLocked and logs the
 * session out through AuthRepository. It then passes a DeviceAdditionEntryContext, built from the
 * server message, the JSON body and the login inputs, to openDeviceActionEntry. Local state is
 * reset and the session is ended before the entry is opened, so the reenrollment screen does not
 * start on top of a live session.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto
import com.solrodor.deepfakeapp.session.AuthRepository

import org.json.JSONObject

internal fun onReenrollmentRequired(
    context: Context,
    message: String?,
    json: JSONObject?,
    loginEmail: String?,
    actionToken: String?,
    actions: List<DeviceActionOptionDto>?,
    preferredSourceDeviceId: String?,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>,
    reenrollmentLocked: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>,
    phoneLoginSuccessDialogVisible: MutableState<Boolean>,
    pendingPhoneLoginCompletion: MutableState<PendingPhoneLoginCompletion?>,
    rememberMe: MutableState<Boolean>,
    onNewDeviceActionRequired: (DeviceAdditionEntryContext) -> Unit,
    pendingReenrollmentEntryContext: MutableState<DeviceAdditionEntryContext?>
) {
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_reenrollment_required"
    )
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false

    markReenrollmentLocked(
        context = context,
        reenrollmentLocked = reenrollmentLocked,
        loginMethod = loginMethod,
        phoneLoginVerificationMessage = phoneLoginVerificationMessage,
        phoneLoginSuccessDialogVisible = phoneLoginSuccessDialogVisible,
        pendingPhoneLoginCompletion = pendingPhoneLoginCompletion
    )

    // init is called right before logout, so logout here always runs on a repository that has just
    // been given this context.
    AuthRepository.init(context)
    AuthRepository.logout(context)

    openDeviceActionEntry(
        onNewDeviceActionRequired,
        pendingReenrollmentEntryContext,
        DeviceAdditionEntryContext(
            message = message?.takeIf { it.isNotBlank() } ?: "נדרש רישום מחדש של המכשיר",
            userId = json?.optString("user_id").orEmpty(),
            fullName = json?.optString("full_name").orEmpty(),
            email = loginEmail.orEmpty(),
            deviceActionToken = actionToken.orEmpty(),
            deviceActionTokenExpiresInSeconds = json?.optInt("device_action_token_expires_in_seconds", 900)
                ?: 900,
            actions = actions.orEmpty(),
            rememberMe = rememberMe.value,
            preferredAction = "REENROLL_EXISTING_DEVICE",
            preferredSourceDeviceId = preferredSourceDeviceId,
            restoreReenrollment = true
        )
    )
}
