/*
 * Draws two outlined buttons side by side, centred in a full-width row. Both hide the registration
 * exit dialog by clearing the shared visibility flag, and only the second then calls onBackToHome,
 * after the flag is cleared.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/**
 * Action row of the registration exit dialog, laid out left-to-right.
 */
class RegistrationExitDialogButtons(
    private val onBackToHome: () -> Unit,
    private val registrationExitDialogVisible: MutableState<Boolean>
) : @Composable () -> Unit {
    /** Renders the button to stay in registration and the button to leave to the home screen. */
    @Composable
    override fun invoke() {
        // Forces left-to-right order inside this row, so the first button stays on the left even
        // when the surrounding layout direction is right-to-left.
        CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
            Row (modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                // Closes the dialog without calling onBackToHome.
                OutlinedButton (onClick = { registrationExitDialogVisible.value = false }, content = { Text("המשך") })
                // Fixed 12 dp gap between the two buttons.
                Spacer(modifier = Modifier.width(12.dp))
                OutlinedButton(onClick = {
                    registrationExitDialogVisible.value = false
                    onBackToHome()
                }, content = { Text("יציאה") })
            }
        }
    }
}
