/*
 * Renders a centered row of two outlined buttons, Retry and Close, for retrying the flash-call
 * verification of a phone number. Both buttons set confirmRetryFlashCall to false, which closes
 * the confirmation. Only Retry then calls onRetryPhoneBindingFlashCall. Both buttons are disabled
 * while phoneBindingFlow.isBusy is true, so neither can fire during a running flow step.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

internal class RetryFlashButtons(
    private val onRetryPhoneBindingFlashCall: () -> Unit,
    private val phoneBindingFlow: PhoneBindingFlowUiState,
    private val confirmRetryFlashCall: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center
        ) {
            // The flag is cleared before the retry callback runs, so the confirmation is already
            // closed when the retry starts.
            OutlinedButton(
                onClick = {
                    confirmRetryFlashCall.value = false
                    onRetryPhoneBindingFlashCall()
                },
                enabled = !phoneBindingFlow.isBusy,
                content = { MyPhonesRetryButtonLabel() }
            )

            Spacer(modifier = Modifier.width(12.dp))

            // Close only clears the flag and starts no retry.
            OutlinedButton(
                onClick = { confirmRetryFlashCall.value = false },
                enabled = !phoneBindingFlow.isBusy,
                content = { MyPhonesDialogCloseButtonLabel() }
            )
        }
    }
}
