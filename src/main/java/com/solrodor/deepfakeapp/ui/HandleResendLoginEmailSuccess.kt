/*
 * Maps a finished resend response to dialog state. Loading and the pending token and email are
 * cleared on every path. The success branch needs both an HTTP 2xx and a body success flag of
 * true, and only that branch can save the email to the session.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.network.ResendLoginEmailVerificationResponse
import com.solrodor.deepfakeapp.session.SessionManager

import retrofit2.Response

internal fun handleResendLoginEmailSuccess(
    resendResponse: Response<ResendLoginEmailVerificationResponse>,
    responseBody: ResendLoginEmailVerificationResponse?,
    verificationEmail: String?,
    context: Context,
    responseCode: String?,
    responseMessage: String?,
    isLoading: MutableState<Boolean>,
    pendingEmailVerificationResendToken: MutableState<String?>,
    pendingEmailVerificationEmail: MutableState<String?>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>
) {
    isLoading.value = false
    pendingEmailVerificationResendToken.value = null
    pendingEmailVerificationEmail.value = null

    // A null body or a success flag that is false falls to the failure branch, even on a 2xx.
    if (resendResponse.isSuccessful && responseBody?.success == true) {
        // A null or blank email skips the save, so this call leaves the stored login email
        // untouched.
        if (!verificationEmail.isNullOrBlank()) {
            SessionManager.saveLastLoginEmail(
                context = context,
                email = verificationEmail
            )
        }

        // EMAIL_ALREADY_VERIFIED still counts as success and changes only the title and message.
        val alreadyVerified = responseCode == "EMAIL_ALREADY_VERIFIED"

        dialogTitle.value = if (alreadyVerified) {
            "כתובת המייל כבר אומתה"
        } else {
            "מייל אימות נשלח"
        }

        errorMessage.value = if (alreadyVerified) {
            responseMessage ?: "כתובת המייל כבר אומתה"
        } else {
            "מייל האימות נשלח"
        }
    } else {
        dialogTitle.value = "שליחת מייל האימות נכשלה"
        // Here a blank server message also falls back to the fixed text, while the
        // already-verified branch above falls back only on null.
        errorMessage.value =
            responseMessage?.takeIf { it.isNotBlank() }
                ?: "לא ניתן היה לשלוח כעת את מייל האימות. בדוק את החיבור ונסה שוב מאוחר יותר"
    }
}
