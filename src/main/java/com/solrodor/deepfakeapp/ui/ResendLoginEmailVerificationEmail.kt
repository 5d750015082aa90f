/*
 * Sends the login verification resend request with a token and passes the outcome to the success
 * or failure handler on the main dispatcher. The code and message come from the parsed body first,
 * then from a JSON error body on non-2xx responses. Any exception is logged and becomes the
 * failure handler's generic dialog, whether it comes from the call, from reading the error body or
 * from the success handler.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ResendLoginEmailVerificationRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

internal suspend fun resendLoginEmailVerificationEmail(
    context: Context,
    resendToken: String,
    verificationEmail: String?,
    isLoading: MutableState<Boolean>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    pendingEmailVerificationEmail: MutableState<String?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    try {
        val resendResponse = ApiClient.getApiService(context).resendLoginEmailVerification(
            ResendLoginEmailVerificationRequest(
                resendToken = resendToken
            )
        )

        val resendBody = resendResponse.body()

        // The error body is read only for non-2xx responses, and string() consumes it, so it is
        // read exactly once here.
        val resendErrorBody = if (!resendResponse.isSuccessful) {
            resendResponse.errorBody()?.string()
        } else {
            null
        }

        // Unparseable error bodies are treated as absent
        val resendJson = try {
            if (!resendErrorBody.isNullOrBlank()) {
                JSONObject(resendErrorBody)
            } else {
                null
            }
        } catch (e: Exception) {
            null
        }

        // For example, a 400 whose error body is {"code":"X"} has a null resendBody, so the code
        // comes from the JSON. A missing key gives an empty string rather than null, which the
        // failure branch's blank check then replaces with its fallback.
        val responseCode = resendBody?.code
            ?: resendJson?.optString("code")

        val responseMessage = resendBody?.message
            ?: resendJson?.optString("message")

        // The handler writes Compose state, so it runs on Main even if the request ran on another
        // dispatcher.
        withContext(Dispatchers.Main) {
            handleResendLoginEmailSuccess(
                resendResponse = resendResponse,
                responseBody = resendBody,
                verificationEmail = verificationEmail,
                context = context,
                responseCode = responseCode,
                responseMessage = responseMessage,
                isLoading = isLoading,
                pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage
            )
        }
    } catch (e: Exception) {
        Log.e(
            "EMAIL_VERIFICATION",
            "Failed resending login verification email",
            e
        )

        // The failure path also switches to Main before it touches the shared state.
        withContext(Dispatchers.Main) {
            handleResendLoginEmailFailure(
                isLoading = isLoading,
                pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                dialogTitle = dialogTitle,
                errorMessage = errorMessage
            )
        }
    }
}
