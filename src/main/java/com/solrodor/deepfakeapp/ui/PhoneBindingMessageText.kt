/*
 * Shows a full-width, right-aligned Hebrew question asking whether to try adding the request's
 * phone number again. The number is formatted by displayPhoneNumber.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
internal fun PhoneBindingMessageText(
    request: PhoneBindingPendingUiModel,
) {
    Text(
        text = "לנסות שוב להוסיף את המספר ${displayPhoneNumber(request.phoneNumber)}?",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right,
    )
}
