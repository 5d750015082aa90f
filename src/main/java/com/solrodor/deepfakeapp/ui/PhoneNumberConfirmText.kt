/*
 * Renders a right-aligned Hebrew confirmation question that names the formatted phone number and
 * the target device.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
internal fun PhoneNumberConfirmText(request: PhoneBindingPendingUiModel) {
    val displayNumber = displayPhoneNumber(request.phoneNumber)
    // A null, empty or whitespace-only description falls back to a fixed Hebrew label; otherwise
    // the trimmed description is shown.
    val currentDeviceName = request.targetDeviceDescription?.trim()?.takeIf { it.isNotBlank() } ?: "הטלפון החדש"
    Text(
        text = "האם לאשר את העברת המספר $displayNumber מהטלפון הזה אל $currentDeviceName?",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
