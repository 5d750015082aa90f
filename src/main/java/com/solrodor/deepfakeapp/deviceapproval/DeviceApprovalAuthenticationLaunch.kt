/*
 * Starts the system lock-screen confirmation for the UI state's pending authentication request, at
 * most once per request id. Failure goes to onAuthenticationFailed with a fixed message when the
 * device has no secure lock or no confirmation intent can be built.
 */
package com.solrodor.deepfakeapp.deviceapproval

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.launchDeviceCredentialAuthentication(
    state: DeviceApprovalUiState,
    context: Context,
    onAuthenticationFailed: (String, String) -> Unit,
    deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    activeAuthenticationRequestId: MutableState<String?>,
    launchedAuthenticationRequestId: MutableState<String?>,
) {
    val request = state.authenticationRequest
    if (request == null) {
        // With no pending request, only the active id is cleared. The launched id is kept, so a
        // request that was already handled is not launched again.
        activeAuthenticationRequestId.value = null
        return
    }

    // The same request id can arrive again while the state has not changed, and this check keeps
    // the prompt from opening twice.
    if (launchedAuthenticationRequestId.value == request.authenticationRequestId) {
        return
    }
    launchedAuthenticationRequestId.value = request.authenticationRequestId
    activeAuthenticationRequestId.value = request.authenticationRequestId
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    val deviceCredentialsAvailable = keyguardManager?.isDeviceSecure == true
    // isDeviceSecure is false when no PIN, pattern or password is set. The active id is cleared
    // because nothing is launched.
    if (!deviceCredentialsAvailable || keyguardManager == null) {
        activeAuthenticationRequestId.value = null
        onAuthenticationFailed(
            request.authenticationRequestId,
            "לא מוגדר בטלפון קוד נעילה מאובטח. יש להגדיר קוד, תבנית או סיסמה לפני אישור בקשת מכשיר.",
        )
        return
    }
    deviceCredentialLauncher.launch(
        keyguardManager.createConfirmDeviceCredentialIntent(
            request.title,
            request.subtitle,
        ) ?: run {
            // createConfirmDeviceCredentialIntent can return null. The return here leaves the
            // whole function, so launch is never called.
            activeAuthenticationRequestId.value = null
            onAuthenticationFailed(
                request.authenticationRequestId,
                "לא ניתן לפתוח את אימות נעילת המכשיר. הבקשה לא אושרה ולא נדחתה.",
            )
            return
        },
    )
}
