package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.RestoreReenrollmentManager
import java.util.Locale

@Composable
fun ChangePasswordScreen(
    passwordChangeToken: String,
    onPasswordChanged: (String?) -> Unit,
    onBack: () -> Unit,
    onReenrollmentLocked: (String) -> Unit
) {
    // TextFieldValue is used instead of String so that the selection can be controlled. Both
    // fields pass every edit through keepCursorAtEnd.
    var newPassword by remember { mutableStateOf(TextFieldValue("")) }
    var confirmPassword by remember { mutableStateOf(TextFieldValue("")) }
    var newPasswordVisible by remember { mutableStateOf(false) }
    var confirmPasswordVisible by remember { mutableStateOf(false) }
    var dialogMessage by remember { mutableStateOf<String?>(null) }
    var pendingReturnToLoginAfterReset by remember { mutableStateOf(false) }
    var pendingResetLoginEmail by remember { mutableStateOf<String?>(null) }
    var isLoading by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once, on first composition only. After that, only submitPasswordChange changes it,
    // through onReenrollmentLockedChange.
    var reenrollmentLocked by remember {
        mutableStateOf(RestoreReenrollmentManager.isDeviceReenrollmentLocked(context))
    }

    /**
     * מחזיר מצב TextFieldValue עם selection שנמצא בסוף הטקסט.
     */
    fun keepCursorAtEnd(value: TextFieldValue): TextFieldValue = value.copy(
        selection = TextRange(value.text.length)
    )

    // Clears any pending success state, so confirming an error dialog never sends the user back to
    // login with an old email.
    fun showError(msg: String) {
        pendingReturnToLoginAfterReset = false
        pendingResetLoginEmail = null
        dialogMessage = msg
    }

    fun showPasswordChangeSuccess(userEmail: String?) {
        pendingReturnToLoginAfterReset = true
        pendingResetLoginEmail = userEmail
            ?.trim()
            ?.lowercase(Locale.ROOT)
            ?.takeIf { it.isNotBlank() }
        // This message, together with pendingReturnToLoginAfterReset being true, is what
        // passwordChangeDialogConfirm receives when a change succeeds.
        dialogMessage = "הסיסמה הוחלפה בהצלחה"
    }

    // בזמן נעילה לחיצת חזרה נבלעת
    BackHandler(enabled = reenrollmentLocked) { }

    // Keyed on the lock flag, so this runs on the first composition if the device is already
    // locked, and again whenever the flag turns true. The pending request id is handed to the
    // caller each time.
    LaunchedEffect(reenrollmentLocked) {
        if (reenrollmentLocked) {
            onReenrollmentLocked(
                RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context)
            )
        }
    }

    // No dialog is shown while locked. dialogMessage keeps its value, so the dialog appears again
    // if the lock is lifted.
    if (!reenrollmentLocked) {
        dialogMessage?.let { message ->
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                AlertDialog(
                    // הדיאלוג נסגר רק דרך כפתור האישור
                    onDismissRequest = { },
                    confirmButton = {
                        passwordChangeDialogConfirm(
                            onPasswordChanged = onPasswordChanged,
                            pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                            pendingResetLoginEmail = pendingResetLoginEmail,
                            onDialogMessageChange = { dialogMessage = it },
                            context = context,
                            onNewPasswordChange = { newPassword = it },
                            onConfirmPasswordChange = { confirmPassword = it }
                        )
                    },
                    title = { passwordChangeDialogTitle() },
                    text = { passwordChangeDialogText(message) }
                )
            }
        }
    }

    PublicFlowScaffold(
        title = "החלפת סיסמה",
        backText = "חזרה",
        onBack = onBack,
        backEnabled = !isLoading && !reenrollmentLocked,
        contentPadding = PaddingValues(0.dp)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(8.dp))

            // The password fields are always laid out left to right, whatever layout direction
            // surrounds them.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                newPasswordField(
                    newPassword = newPassword,
                    newPasswordVisible = newPasswordVisible,
                    isLoading = isLoading,
                    reenrollmentLocked = reenrollmentLocked,
                    onNewPasswordChange = { newPassword = keepCursorAtEnd(it) },
                    onNewPasswordVisibleChange = { newPasswordVisible = it }
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                confirmPasswordField(
                    confirmPassword = confirmPassword,
                    confirmPasswordVisible = confirmPasswordVisible,
                    isLoading = isLoading,
                    reenrollmentLocked = reenrollmentLocked,
                    onConfirmPasswordChange = { confirmPassword = keepCursorAtEnd(it) },
                    onConfirmPasswordVisibleChange = { confirmPasswordVisible = it }
                )
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Same gate as backEnabled. The button is disabled while isLoading is set or the
            // device is locked, so no second submit can start from here during either state.
            Button(
                onClick = {
                    submitPasswordChange(
                        context = context,
                        onReenrollmentLocked = onReenrollmentLocked,
                        scope = scope,
                        onError = { showError(it) },
                        onSuccess = { showPasswordChangeSuccess(it) },
                        onReenrollmentLockedChange = { reenrollmentLocked = it },
                        newPassword = newPassword,
                        confirmPassword = confirmPassword,
                        passwordChangeToken = passwordChangeToken,
                        onLoadingChange = { isLoading = it }
                    )
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading && !reenrollmentLocked
            ) {
                passwordChangeButtonLabel(isLoading = isLoading)
            }
        }
    }
}
