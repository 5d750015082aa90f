/*
 * Renders a dialog's message as a full-width, right-aligned Text with right-to-left text
 * direction, coloured according to the current dialog title. Because it reads dialogTitle.value
 * during composition, any change to the title recomposes the message and can switch its colour.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

private class LoginScreenDialogMessageText(
    private val message: String,
    private val dialogTitle: MutableState<String>,
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        // Only this exact title string gets the theme's error colour. Any other title leaves the
        // colour Unspecified, so Text falls back to its style and the content colour.
        val messageColor = if (dialogTitle.value == "אימות מספר טלפון נכשל") {
            MaterialTheme.colorScheme.error
        } else {
            Color.Unspecified
        }

        Text(
            text = message,
            modifier = Modifier
                .fillMaxWidth(),
            color = messageColor,
            textAlign = TextAlign.Right,
            style = TextStyle(
                textDirection = TextDirection.Rtl
            )
        )
    }
}
