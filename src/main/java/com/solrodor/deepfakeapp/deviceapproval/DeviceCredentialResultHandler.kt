package com.solrodor.deepfakeapp.deviceapproval

import android.app.Activity
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import kotlin.Unit

private fun DeviceCredentialResultHandler(
    onAuthenticationSucceeded: (String) -> Unit,
    onAuthenticationCancelled: (String) -> Unit,
    activeAuthenticationRequestId: MutableState<String?>
): (ActivityResult) -> Unit {
    return { result ->
        val requestId = activeAuthenticationRequestId.value
        // The pending id is cleared before dispatching, so a repeated or late result cannot
        // complete the same request twice.
        activeAuthenticationRequestId.value = null
        // A result arriving with no pending request is dropped; any non-OK result code counts as
        // cancellation.
        if (!requestId.isNullOrBlank()) {
            if (result.resultCode == Activity.RESULT_OK) {
                onAuthenticationSucceeded(requestId)
            } else {
                onAuthenticationCancelled(requestId)
            }
        }
    }
}
