/*
 * Finishes a biometric login from the verify call's result. On full success it stores the token,
 * email and user id, clears the dialog state, then calls onLoginSuccess. On anything else it shows
 * the server's message or a fallback. Loading is cleared on both paths.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.BiometricVerifyResponse
import com.solrodor.deepfakeapp.session.AuthRepository
import com.solrodor.deepfakeapp.session.SessionManager
import retrofit2.Response

internal suspend fun applyVerifyResponse(
    verifyResponse: Response<BiometricVerifyResponse>,
    verifyBody: BiometricVerifyResponse?,
    context: Context,
    email: String,
    rememberMe: MutableState<Boolean>,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>,
    onLoginSuccess: () -> Unit
) {
    val verifiedUserId = verifyBody?.user_id

    // All five checks must hold together, so a 200 response with success true but a blank token
    // still takes the error branch.
    if (
        verifyResponse.isSuccessful &&
        verifyBody != null &&
        verifyBody.success &&
        !verifyBody.token.isNullOrBlank() &&
        !verifiedUserId.isNullOrBlank()
    ) {
        AuthRepository.init(context)
        AuthRepository.saveToken(verifyBody.token!!, rememberMe.value)

        // The server's email, trimmed and lowercased, is saved when present and non-blank;
        // otherwise the email passed in is saved unchanged.
        SessionManager.saveLastLoginEmail(
            context = context,
            email = verifyBody.email
                ?.trim()
                ?.lowercase()
                ?.takeIf { it.isNotBlank() }
                ?: email
        )
        SessionManager.saveUserId(context, verifiedUserId)

        dialogTitle.value = "הודעה"
        errorMessage.value = null
        isLoading.value = false
        onLoginSuccess()
    } else {
        dialogTitle.value = "כניסה ביומטרית"
        errorMessage.value =
            verifyBody?.message ?: "האימות הביומטרי נכשל"
        isLoading.value = false
    }
}
