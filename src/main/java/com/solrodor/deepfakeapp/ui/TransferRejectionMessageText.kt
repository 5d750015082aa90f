/*
 * Renders right-aligned Hebrew text asking whether to reject the transfer of the formatted phone
 * number, followed by a sentence about what happens afterwards.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
internal fun TransferRejectionMessageText(
    request: PhoneBindingPendingUiModel,
) {
    Text(
        text = "האם לדחות את העברת המספר ${displayPhoneNumber(request.phoneNumber)}?\u200F המספר יישאר משויך לטלפון הזה והבקשה תבוטל",
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}
