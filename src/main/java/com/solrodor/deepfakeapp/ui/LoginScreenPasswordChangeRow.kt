/*
 * Draws the login dialog's single acknowledgement button and, on click, decides which pending
 * follow-up to run. The states it takes are shared with the rest of the login screen. A biometric
 * continuation comes first, then a mandatory password change token, then a queued email
 * verification resend. Each branch clears what it consumes and resets the error and title.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class LoginScreenPasswordChangeRow(
    private val onPasswordChangeRequired: (String) -> Unit,
    private val pendingBiometricEnrollmentContinuation: MutableState<(() -> Unit)?>,
    private val errorMessage: MutableState<String?>,
    private val dialogTitle: MutableState<String>,
    private val pendingMandatoryPasswordChangeToken: MutableState<String?>,
    private val pendingEmailVerificationResendAfterDialog: MutableState<Boolean>,
    private val pendingEmailVerificationResendToken: MutableState<String?>,
    private val pendingEmailVerificationEmail: MutableState<String?>,
    private val isLoading: MutableState<Boolean>,
    private val context: Context,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Row(
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth()
        ) {
            // Checks run in priority order and stop at the first match. For example, with both a
            // continuation and a token set, only the continuation runs, and the token is kept for
            // the next click.
            OutlinedButton(onClick = {
                val continuation = pendingBiometricEnrollmentContinuation.value

                if (continuation != null) {
                    // State is cleared before the continuation is invoked, so anything it sets,
                    // such as a new title or error, is not overwritten afterwards.
                    pendingBiometricEnrollmentContinuation.value = null
                    errorMessage.value = null
                    dialogTitle.value = "הודעה"
                    continuation.invoke()
                    return@OutlinedButton
                }

                val token = pendingMandatoryPasswordChangeToken.value
                pendingMandatoryPasswordChangeToken.value = null
                errorMessage.value = null
                dialogTitle.value = "הודעה"

                if (!token.isNullOrBlank()) {
                    // The token was already cleared above, so it is passed only once. A null or
                    // blank token falls through to the resend check instead.
                    onPasswordChangeRequired(token)
                } else if (pendingEmailVerificationResendAfterDialog.value) {
                    // The flag is reset first so that a repeated click cannot queue another
                    // resend. The token and email are read into locals before the coroutine
                    // starts.
                    pendingEmailVerificationResendAfterDialog.value = false
                    val verificationToken = pendingEmailVerificationResendToken.value
                    val verificationEmail = pendingEmailVerificationEmail.value

                    // Without a usable token no resend can be made. The pending email data is
                    // discarded, and the dialog is reused to show an error instead.
                    if (verificationToken.isNullOrBlank()) {
                        pendingEmailVerificationResendToken.value = null
                        pendingEmailVerificationEmail.value = null
                        dialogTitle.value = "לא ניתן לשלוח מייל אימות"
                        errorMessage.value = "בקשת שליחת האימות אינה תקפה או שפג תוקפה. יש להתחבר מחדש"
                    } else {
                        // Set on the main thread before launching so the loading state shows at
                        // once; resendLoginEmailVerificationEmail receives isLoading to reset it.
                        isLoading.value = true

                        // The resend runs on the IO dispatcher in a new scope that is not tied to
                        // this composable, so it continues after the composable leaves the
                        // composition.
                        CoroutineScope(Dispatchers.IO).launch {
                            resendLoginEmailVerificationEmail(
                                context = context,
                                resendToken = verificationToken,
                                verificationEmail = verificationEmail,
                                isLoading = isLoading,
                                pendingEmailVerificationResendToken = pendingEmailVerificationResendToken,
                                pendingEmailVerificationEmail = pendingEmailVerificationEmail,
                                dialogTitle = dialogTitle,
                                errorMessage = errorMessage
                            )
                        }
                    }
                }
            }) {
                Text("הבנתי")
            }
        }
    }
}
