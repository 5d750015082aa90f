/*
 * Renders the change-password confirm area as a full-width box with an outlined button centered in
 * it, labelled by ChangePasswordDialogConfirmButtonLabel. The click handler is a
 * ChangePasswordSubmitAction built from the same state holders this class receives, so that
 * action, not this class, reads and writes them.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue

internal class ChangePasswordBoxContent(
    private val onPasswordChanged: (String) -> Unit,
    private val pendingReturnToLoginAfterReset: MutableState<Boolean>,
    private val pendingResetLoginEmail: MutableState<String?>,
    private val dialogMessage: MutableState<String?>,
    private val context: android.content.Context,
    private val newPassword: MutableState<TextFieldValue>,
    private val confirmPassword: MutableState<TextFieldValue>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // A new submit action is built on each invoke and holds only the references passed to
            // it.
            OutlinedButton(
                onClick = ChangePasswordSubmitAction(onPasswordChanged, pendingReturnToLoginAfterReset, pendingResetLoginEmail, dialogMessage, context, newPassword, confirmPassword),
                content = ChangePasswordDialogConfirmButtonLabel
            )
        }
    }
}
