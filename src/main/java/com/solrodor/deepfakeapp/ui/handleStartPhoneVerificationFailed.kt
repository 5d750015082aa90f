/*
 * Cleans up after the request to start phone-login verification fails. The pending receiver
 * session is dropped with a reason that carries the HTTP status, then the error dialog is filled
 * in and the progress state is reset.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.IncomingCallReceiver
import com.solrodor.deepfakeapp.network.StartPhoneVerificationResponse
import retrofit2.Response

/**
 * Clears the pending phone verification and shows the error after starting phone-login verification failed.
 */
internal suspend fun handleStartPhoneVerificationFailed(
    context: Context,
    startResponse: Response<StartPhoneVerificationResponse>,
    message: String,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    phoneLoginVerificationMessage: MutableState<String>,
    isLoading: MutableState<Boolean>
) {
    // For a 429 response, the reason becomes login_phone_start_failed_429.
    IncomingCallReceiver.clearPendingPhoneVerificationState(
        context = context,
        reason = "login_phone_start_failed_${startResponse.code()}"
    )
    // The title is a fixed string, and the caller-supplied message becomes the dialog body.
    setDialogTitle(dialogTitle, "אימות מספר טלפון נכשל")
    setErrorMessage(errorMessage, message)
    setPhoneLoginVerificationMessage(phoneLoginVerificationMessage, "")
    setIsLoading(isLoading, false)
}
