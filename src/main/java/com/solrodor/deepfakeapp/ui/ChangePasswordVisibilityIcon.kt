/*
 * Draws the password-visibility indicator as a 20 sp emoji chosen from the current flag.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

internal class ChangePasswordVisibilityIcon(private val newPasswordVisible: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // A visible password shows the covered-eyes emoji and a hidden one shows the open eye, so
        // the icon always matches the flag.
        Text(if (readNewPasswordVisible(newPasswordVisible)) "🙈" else "👁", fontSize = 20.sp)
    }
}
