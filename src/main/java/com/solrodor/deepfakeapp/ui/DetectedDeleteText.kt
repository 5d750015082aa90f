/*
 * Shows the Hebrew prompt asking whether to delete the request to add a phone number, which is
 * formatted through displayPhoneNumber.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

internal class DetectedDeleteText(
    private val request: PhoneBindingPendingUiModel
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fills the width so that right alignment takes effect for the right-to-left text.
        Text(
            text = "האם למחוק את הבקשה להוספת המספר ${displayPhoneNumber(request.phoneNumber)}?",
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
