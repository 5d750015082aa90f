/*
 * Shows the Hebrew prompt asking whether to retry verifying the phone number of the current
 * binding flow, which is formatted through displayPhoneNumber.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class RetryFlashText(
    private val phoneBindingFlow: PhoneBindingFlowUiState
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Fills the width so that right alignment applies to the right-to-left text.
        Text(
            text = "לנסות שוב את אימות המספר ${displayPhoneNumber(phoneBindingFlow.phoneNumber)}?",
            modifier = Modifier
                .fillMaxWidth(),
            textAlign = TextAlign.Right
        )
    }
}
