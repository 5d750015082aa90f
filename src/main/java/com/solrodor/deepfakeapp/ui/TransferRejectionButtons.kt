/*
 * Lays out a centered row of two outlined buttons for the transfer rejection prompt. One runs
 * RejectTransferAction to confirm, and the other runs ClearPendingRejectionAction to dismiss. Both
 * buttons are disabled while isPhoneBindingManagementSaving is true, so during a save neither the
 * rejection callback nor any state change can be triggered from here.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

@Composable
internal fun TransferRejectionButtons(
    onRejectPhoneBindingTransfer: (String) -> Unit,
    request: PhoneBindingPendingUiModel,
    isPhoneBindingManagementSaving: Boolean,
    pendingTransferRejection: MutableState<PhoneBindingPendingUiModel?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        OutlinedButton(
            onClick = remember(onRejectPhoneBindingTransfer, request) {
                RejectTransferAction(
                    onRejectPhoneBindingTransfer,
                    request,
                    pendingTransferRejection
                )
            },
            enabled = !isPhoneBindingManagementSaving,
        ) {
            Text("דחייה")
        }
        Spacer(modifier = Modifier.width(12.dp))
        OutlinedButton(
            onClick = remember { ClearPendingRejectionAction(pendingTransferRejection) },
            enabled = !isPhoneBindingManagementSaving,
        ) {
            Text("ביטול")
        }
    }
}
