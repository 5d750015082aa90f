/*
 * Shows the tappable icon that toggles new-password visibility. The button is disabled while
 * loading or while reenrollment is locked, so visibility cannot change in those states.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

internal class ChangePasswordVisibilityButton(
    private val isLoading: MutableState<Boolean>,
    private val reenrollmentLocked: MutableState<Boolean>,
    private val newPasswordVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TextButton(
            onClick = remember { ChangePasswordToggleVisibility(newPasswordVisible) },
            enabled = !readIsLoading(isLoading) && !readReenrollmentLocked(reenrollmentLocked),
            contentPadding = PaddingValues(0.dp),
            content = { ChangePasswordVisibilityIcon(newPasswordVisible)(this) }
        )
    }
}
