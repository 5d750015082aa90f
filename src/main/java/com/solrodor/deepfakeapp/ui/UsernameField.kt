/*
 * Draws the single-line email field bound to the shared username state. Each edit is stored after
 * passing through keepCursorAtEnd, and input is enabled only in email/password mode while nothing
 * is loading.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDirection

@Composable
private fun UsernameField(
    username: MutableState<TextFieldValue>,
    isLoading: MutableState<Boolean>,
    loginMethod: MutableState<LoginMethod>
) {
    // Because enabled reads isLoading and loginMethod, the field locks and unlocks on
    // recomposition. Its text is forced left-to-right and left-aligned, so an email address stays
    // readable beside the Hebrew label.
    OutlinedTextField(
        value = username.value,
        onValueChange = { newValue ->
            username.value = keepCursorAtEnd(newValue)
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !isLoading.value && loginMethod.value == LoginMethod.EMAIL_PASSWORD,
        textStyle = TextStyle(textAlign = TextAlign.Left, textDirection = TextDirection.Ltr),
        label = { Text("כתובת מייל") },
        singleLine = true
    )
}
