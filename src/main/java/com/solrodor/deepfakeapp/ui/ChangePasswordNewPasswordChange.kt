/*
 * Handles edits to the new-password field by passing the value through keepCursorAtEnd and storing
 * the result with writeNewPassword.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.ui.text.input.TextFieldValue

internal class ChangePasswordNewPasswordChange(
    private val newPassword: androidx.compose.runtime.MutableState<androidx.compose.ui.text.input.TextFieldValue>
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) = writeNewPassword(newPassword, keepCursorAtEnd(value))
}
