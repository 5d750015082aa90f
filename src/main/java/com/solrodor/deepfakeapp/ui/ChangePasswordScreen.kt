/*
 * Renders a password-change form with two password fields and a submit button, plus a modal result
 * dialog. ChangePasswordScreen creates every piece of screen state as a remembered MutableState
 * and hands the holders by reference to the field, dialog and submit builders, so they all read
 * and write the same values. showError and showPasswordChangeSuccess set the dialog message
 * together with the pending return-to-login flag and email that the dialog's confirm content
 * receives. A device re-enrollment lock turns off input, the back button and system back, and
 * reports the pending request id through onReenrollmentLocked.
 */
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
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

/**
 * passwordChangeToken is only forwarded to the submit action; onPasswordChanged only to the
 * dialog's confirm content.
 */
@Composable
fun ChangePasswordScreen(
    passwordChangeToken: String,
    onPasswordChanged: (String?) -> Unit,
    onBack: () -> Unit,
    onReenrollmentLocked: (String?) -> Unit
) {
    // These holders use remember rather than rememberSaveable, so typed passwords and dialog state
    // live only as long as this composition.
    val newPassword = remember { mutableStateOf(TextFieldValue("")) }
    val confirmPassword = remember { mutableStateOf(TextFieldValue("")) }
    val newPasswordVisible = remember { mutableStateOf(false) }
    val confirmPasswordVisible = remember { mutableStateOf(false) }
    val dialogMessage = remember { mutableStateOf<String?>(null) }
    val pendingReturnToLoginAfterReset = remember { mutableStateOf(false) }
    val pendingResetLoginEmail = remember { mutableStateOf<String?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once, on first composition only. After that, only ChangePasswordFormSubmitAction
    // changes it.
    val reenrollmentLocked = remember {
        // The lock check runs inside remember, so it does not repeat on recomposition.
        mutableStateOf(RestoreReenrollmentManager.isDeviceReenrollmentLocked(context))
    }

    // בזמן נעילה לחיצת חזרה נבלעת
    BackHandler(enabled = reenrollmentLocked.value) { }

    // Keyed on the lock value, so the effect runs on first composition if the device is already
    // locked, and again each time the value changes. A change from true to false restarts it but
    // calls nothing.
    LaunchedEffect(reenrollmentLocked.value) {
        if (reenrollmentLocked.value) {
            onReenrollmentLocked(
                RestoreReenrollmentManager.pendingDeviceReenrollmentRequestId(context)
            )
        }
    }

    // While locked, no dialog is drawn even if dialogMessage holds text. The message stays in
    // state and would appear once the lock value turned false.
    if (!reenrollmentLocked.value) {
        dialogMessage.value?.let { message ->
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                // The layout is forced right-to-left to match the Hebrew dialog text. The text
                // fields below are forced left-to-right instead.
                AlertDialog(
                    // הדיאלוג נסגר רק דרך כפתור האישור
                    onDismissRequest = { },
                    confirmButton = { ChangePasswordBoxContent(
                        onPasswordChanged = onPasswordChanged,
                        pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                        pendingResetLoginEmail = pendingResetLoginEmail,
                        dialogMessage = dialogMessage,
                        context = context,
                        newPassword = newPassword,
                        confirmPassword = confirmPassword
                    )() },
                    title = ChangePasswordDialogTitle as @Composable () -> Unit,
                    text = { ChangePasswordMessageText(message)() }
                )
            }
        }
    }

    // The back button is hidden under the same two conditions that disable the submit button, so
    // onBack cannot be triggered from it mid-submit or while locked.
    PublicFlowScaffold(
        title = "החלפת סיסמה",
        buttonText = "חזרה",
        onButtonClick = onBack,
        showButton = !isLoading.value && !reenrollmentLocked.value,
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

            // The password fields are laid out left-to-right whatever the surrounding direction.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                NewPasswordFieldContent(
                    newPassword = newPassword,
                    newPasswordVisible = newPasswordVisible,
                    isLoading = isLoading,
                    reenrollmentLocked = reenrollmentLocked,
                )()
            }

            Spacer(modifier = Modifier.height(16.dp))

            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                ConfirmPasswordFieldContent(
                    confirmPassword = confirmPassword,
                    confirmPasswordVisible = confirmPasswordVisible,
                    isLoading = isLoading,
                    reenrollmentLocked = reenrollmentLocked,
                )()
            }

            Spacer(modifier = Modifier.height(24.dp))

            // Same gate as showButton. The button is disabled while isLoading is set or the
            // device is locked, so no second submit can start from here during either state.
            Button(
                onClick = ChangePasswordFormSubmitAction(
                    context = context,
                    onReenrollmentLocked = onReenrollmentLocked,
                    scope = scope,
                    dialogMessage = dialogMessage,
                    pendingReturnToLoginAfterReset = pendingReturnToLoginAfterReset,
                    pendingResetLoginEmail = pendingResetLoginEmail,
                    reenrollmentLocked = reenrollmentLocked,
                    newPassword = newPassword,
                    confirmPassword = confirmPassword,
                    passwordChangeToken = passwordChangeToken,
                    isLoading = isLoading
                ),
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading.value && !reenrollmentLocked.value
            ) {
                // The label follows isLoading, so it shows the in-progress text for as long as the
                // submit action keeps that flag set.
                Text(if (isLoading.value) "מחליף סיסמה..." else "החלפת סיסמה")
            }
        }
    }
}

/**
 * Clears both pending values before showing the message, so an error that follows an earlier
 * success does not inherit that success's return-to-login flag or email.
 */
internal fun showError(
    pendingReturnToLoginAfterReset: MutableState<Boolean>,
    pendingResetLoginEmail: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    message: String
) {
    pendingReturnToLoginAfterReset.value = false
    pendingResetLoginEmail.value = null
    dialogMessage.value = message
}

/**
 * Marks the dialog as a success result so its confirm content can return to login, optionally with
 * a normalized email.
 */
internal fun showPasswordChangeSuccess(
    pendingReturnToLoginAfterReset: MutableState<Boolean>,
    pendingResetLoginEmail: MutableState<String?>,
    dialogMessage: MutableState<String?>,
    resetLoginEmail: String?
) {
    pendingReturnToLoginAfterReset.value = true
    // Normalization trims, then lowercases with Locale.ROOT so the result does not depend on the
    // device language. For example, "  AbC " becomes "abc", while null, "" or "   " all end up as
    // null.
    pendingResetLoginEmail.value = resetLoginEmail
        ?.trim()
        ?.lowercase(Locale.ROOT)
        ?.takeIf { it.isNotBlank() }
    // This message, together with pendingReturnToLoginAfterReset being true, is what
    // ChangePasswordBoxContent receives when a change succeeds.
    dialogMessage.value = "הסיסמה הוחלפה בהצלחה"
}

// State accessors the field and dialog pieces use.
internal fun readNewPassword(state: MutableState<TextFieldValue>): TextFieldValue = state.value
/**
 * The write accessors replace the held value, which makes Compose recompose anything that reads
 * it.
 */
internal fun writeNewPassword(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
internal fun readNewPasswordVisible(state: MutableState<Boolean>): Boolean = state.value
internal fun writeNewPasswordVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun readConfirmPassword(state: MutableState<TextFieldValue>): TextFieldValue = state.value
internal fun writeConfirmPassword(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
internal fun readConfirmPasswordVisible(state: MutableState<Boolean>): Boolean = state.value
/**
 * Flips the current value rather than setting one, so two calls restore the original visibility.
 */
internal fun toggleConfirmPasswordVisibility(state: MutableState<Boolean>) { state.value = !state.value }
internal fun readIsLoading(state: MutableState<Boolean>): Boolean = state.value
internal fun readReenrollmentLocked(state: MutableState<Boolean>): Boolean = state.value
internal fun readPendingReturnToLogin(state: MutableState<Boolean>): Boolean = state.value
internal fun writePendingReturnToLogin(state: MutableState<Boolean>, value: Boolean) { state.value = value }
/**
 * Returns the email stored by showPasswordChangeSuccess. It is already trimmed and lowercased, or
 * null after showError.
 */
internal fun readPendingResetLoginEmail(state: MutableState<String?>): String? = state.value
/**
 * Unlike showPasswordChangeSuccess, this stores the value exactly as given, with no trimming or
 * lowercasing.
 */
internal fun writePendingResetLoginEmail(state: MutableState<String?>, value: String?) { state.value = value }
/**
 * Writing null removes the dialog, because ChangePasswordScreen draws it only while this value is
 * non-null and the device is not locked.
 */
internal fun writeDialogMessage(state: MutableState<String?>, value: String?) { state.value = value }
