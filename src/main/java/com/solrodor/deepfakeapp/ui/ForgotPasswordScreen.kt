/*
 * Collects an e-mail address, normalizes it, and asks the server for a password-reset link, then
 * reports the outcome in a dialog. Four remembered values drive it: the typed text, a loading
 * flag, the dialog message and whether the send succeeded. The button starts a coroutine in the
 * composition's scope, and while it runs the field, the button and the scaffold's flag all receive
 * false. The dialog is shown whenever message is non-null, and its confirm button clears the
 * message and calls onBack only after a successful send.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.ApiClient
import com.solrodor.deepfakeapp.network.ForgotPasswordRequest
import kotlinx.coroutines.launch

/**
 * Asks the server to mail a password-reset link. Its labels are the [ForgotPasswordEmailFieldLabel] and
 * [SendResetLinkButtonLabel] singletons.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun ForgotPasswordScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var email by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var sent by remember { mutableStateOf(false) }

    PublicFlowScaffold("שכחתי סיסמה", "חזרה", onBack, !isLoading, PaddingValues(0.dp)) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp)) {
            // Forces left-to-right layout for the e-mail field alone, whatever direction surrounds
            // it, since addresses are written left to right.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                OutlinedTextField(
                    value = email,
                    onValueChange = { email = it },
                    label = ForgotPasswordEmailFieldLabel as @Composable () -> Unit,
                    singleLine = true,
                    enabled = !isLoading,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Spacer(modifier = Modifier.height(24.dp))
            Button(
                onClick = {
                    val normalizedEmail = email.trim().lowercase()
                    if (normalizedEmail.isBlank()) {
                        message = "יש להזין כתובת מייל"
                        // Returns from the onClick lambda only: no request is made and isLoading
                        // stays false, so the field stays editable.
                        return@Button
                    }
                    isLoading = true
                    scope.launch {
                        try {
                            // A new service is fetched from ApiClient on each click, with the
                            // context captured from composition.
                            val response = ApiClient.getApiService(context)
                                .forgotPassword(ForgotPasswordRequest(email = normalizedEmail))
                            val body = response.body()
                            // Both checks must pass: a successful response whose body is null, or
                            // whose success is false or null, leaves sent false.
                            sent = response.isSuccessful && body?.success == true
                            // A non-blank server message wins. Otherwise the fallback depends on
                            // sent, e.g. a blank message with sent true gives the "if registered,
                            // a link was sent" text.
                            message = body?.message?.takeIf { it.isNotBlank() } ?: if (sent) {
                                "אם הכתובת רשומה במערכת, נשלח אליה קישור לאיפוס הסיסמה"
                            } else {
                                "לא ניתן לשלוח כעת קישור לאיפוס הסיסמה. נסה שוב"
                            }
                        } catch (e: Exception) {
                            // Any exception thrown by the call or its parsing lands here and shows
                            // the network-error text.
                            message = "שגיאת רשת. נסה שוב"
                        } finally {
                            // Runs on every path, so the inputs are enabled again after success,
                            // failure or exception.
                            isLoading = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                content = SendResetLinkButtonLabel,
            )
        }
    }

    message?.let { text ->
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
            // The empty onDismissRequest means outside taps and back presses leave the dialog
            // open; only the confirm button clears message.
            AlertDialog(
                onDismissRequest = { },
                confirmButton = {
                    TextButton(onClick = {
                        message = null
                        if (sent) onBack()
                    }) { Text("אישור") }
                },
                text = { Text(text) },
            )
        }
    }
}
