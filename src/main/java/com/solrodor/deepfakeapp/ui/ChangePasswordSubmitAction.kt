/*
 * Handles confirmation of the change-password message dialog. It uses up the one-time pending
 * reset state every time it runs. Only when a return to login is pending does it also save the
 * email, empty both password fields and notify the caller.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.ui.text.input.TextFieldValue
import com.solrodor.deepfakeapp.session.SessionManager

// Closes the message dialog; after a password reset it stores the login email, clears the fields and returns to login.
internal class ChangePasswordSubmitAction(
    private val onPasswordChanged: (String) -> Unit,
    private val pendingReturnToLoginAfterReset: androidx.compose.runtime.MutableState<Boolean>,
    private val pendingResetLoginEmail: androidx.compose.runtime.MutableState<String?>,
    private val dialogMessage: androidx.compose.runtime.MutableState<String?>,
    private val context: android.content.Context,
    private val newPassword: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>,
    private val confirmPassword: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>
) : () -> Unit {
    override fun invoke() {
        val shouldReturnToLogin = readPendingReturnToLogin(pendingReturnToLoginAfterReset)
        val resetEmail = readPendingResetLoginEmail(pendingResetLoginEmail)
        writeDialogMessage(dialogMessage, null)
        writePendingReturnToLogin(pendingReturnToLoginAfterReset, false)
        writePendingResetLoginEmail(pendingResetLoginEmail, null)
        // Example: if the flag is true and an email is present, the email is saved, both fields
        // are emptied and onPasswordChanged("") runs. If the flag is false, only the dialog closes
        // and the pending values are reset.
        if (shouldReturnToLogin) {
            // A null email skips the save, but the fields are still cleared and the callback still
            // runs.
            resetEmail?.let { email ->
                SessionManager.saveLastLoginEmail(context, email)
            }
            writeNewPassword(newPassword, TextFieldValue(""))
            writeConfirmPassword(confirmPassword, TextFieldValue(""))
            onPasswordChanged("")
        }
    }
}
