/*
 * Renders the current dialog title as a full-width, right-aligned Text. It reads dialogTitle.value
 * during composition, so assigning a new title, as the password change row does, recomposes this
 * text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

private class LoginScreenDialogTitleText(
    private val dialogTitle: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Text(
            text = dialogTitle.value,
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
