/*
 * Draws a full-width, single-line, right-aligned text field bound to phoneInput. Each composition
 * reads the current value, and edits flow back through PhoneInputChange.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
internal fun PhoneInputField(phoneInput: MutableState<String>) {
    val value = getPhoneInput(phoneInput)
    val textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Right)
    // remember has no keys, so the handler is created once and keeps the first phoneInput object
    // even if a different one is passed later.
    val onValueChange = remember { PhoneInputChange(phoneInput) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        textStyle = textStyle,
        singleLine = true
    )
}
