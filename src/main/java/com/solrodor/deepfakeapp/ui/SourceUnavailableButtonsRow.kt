/*
 * Shows the confirm and cancel buttons for moving a phone binding without the source device.
 * Confirm passes the pending request id and the typed password text to the caller's callback, then
 * runs SourceUnavailableResetAction to hide the dialog and wipe both states. Cancel runs only the
 * reset. Both buttons are disabled while the binding flow is busy, and confirm also needs a
 * password that isn't blank.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.profile.PhoneBindingFlowUiState

@Composable
internal fun SourceUnavailableButtonsRow(
    onContinuePhoneBindingTransferWithoutSourceDevice: (String, String) -> Unit,
    phoneBindingFlow: PhoneBindingFlowUiState,
    requestId: MutableState<String?>,
    password: MutableState<TextFieldValue>,
    passwordDialogVisible: MutableState<Boolean>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top,
    ) {
        // When requestId is null the callback is skipped, but the reset still runs, so the dialog
        // closes without sending anything.
        OutlinedButton(
            onClick = {
                requestId.value?.let { id ->
                    onContinuePhoneBindingTransferWithoutSourceDevice(id, password.value.text)
                }
                SourceUnavailableResetAction(passwordDialogVisible, password, requestId)()
            },
            enabled = !phoneBindingFlow.isBusy && password.value.text.isNotBlank(),
        ) { Text(text = "העבר ללא מכשיר מקור") }

        Spacer(modifier = Modifier.width(12.dp))

        OutlinedButton(
            onClick = SourceUnavailableResetAction(passwordDialogVisible, password, requestId),
            enabled = !phoneBindingFlow.isBusy,
        ) { Text(text = "ביטול") }
    }
}
