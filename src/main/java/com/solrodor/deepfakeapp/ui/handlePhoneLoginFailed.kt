/*
 * Ends a phone login whose HTTP call came back as a failure. It fills the same four Compose states
 * as the other phone login handlers.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.network.LoginPhoneResponse

import retrofit2.Response

fun handlePhoneLoginFailed(
    context: Context,
    loginPhoneResponse: Response<LoginPhoneResponse>,
    code: String?,
    message: String?,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    // The tag includes the HTTP status, so a 403 response is tagged login_phone_failed_403.
    IncomingCallReceiver.clearPendingPhoneVerificationState(context, "login_phone_failed_${loginPhoneResponse.code()}")
    dialogTitle.value = "אימות מספר טלפון נכשל"
    // The text is built from the server's code and message, either of which may be null, together
    // with the HTTP status.
    errorMessage.value = loginPhoneErrorMessage(
        code = code,
        message = message,
        httpStatus = loginPhoneResponse.code()
    )
    phoneLoginVerificationMessage.value = ""
    isLoading.value = false
}
