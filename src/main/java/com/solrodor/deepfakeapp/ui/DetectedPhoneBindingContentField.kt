/*
 * Renders a phone number in a full-width, single-line outlined text field that cannot be edited,
 * with large bold centered text. The raw number is passed through displayPhoneNumber before it is
 * shown.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class DetectedPhoneBindingContentField(
    private val phoneNumber: String
) {
    @Composable
    operator fun invoke() {
        val displayNumber = displayPhoneNumber(phoneNumber)
        // OutlinedTextField needs a change callback even when readOnly is set. The no-op handler
        // discards every edit, so the text shown always comes from phoneNumber and never from
        // typing.
        OutlinedTextField(
            value = displayNumber,
            onValueChange = DetectedPhoneBindingContentNoOpChange,
            modifier = Modifier.fillMaxWidth(),
            readOnly = true,
            textStyle = LocalTextStyle.current.copy(
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            ),
            singleLine = true
        )
    }
}
