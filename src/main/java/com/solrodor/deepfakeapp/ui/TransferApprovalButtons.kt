/*
 * Shows the approve and cancel buttons for one pending phone-binding transfer request. Approving
 * clears the shared pendingTransferApproval state, which is the same state the dismiss handler
 * nulls to close the dialog, and then passes request.requestId to the approve callback. Cancelling
 * only clears the state. Both buttons are disabled while isPhoneBindingManagementSaving is true.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

// Approve / cancel buttons of the transfer approval dialog.
internal class TransferApprovalButtons(
    private val onApprovePhoneBindingTransferFromSource: (String) -> Unit,
    private val request: PhoneBindingPendingUiModel,
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingTransferApproval: MutableState<PhoneBindingPendingUiModel?>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // The click lambda is rebuilt only when the callback or the request changes. It keeps
            // the pendingTransferApproval it captured, since that state is not a key.
            OutlinedButton(
                onClick = remember(onApprovePhoneBindingTransferFromSource, request) {
                    {
                        // The request leaves the shared state before the callback runs. The id
                        // still comes from the captured request.
                        pendingTransferApproval.value = null
                        onApprovePhoneBindingTransferFromSource.invoke(request.requestId)
                    }
                },
                enabled = !isPhoneBindingManagementSaving
            ) {
                Text("אישור")
            }
            Spacer(Modifier.width(12.dp))
            // Having no keys, this lambda is created once and kept for as long as the buttons stay
            // in composition.
            OutlinedButton(
                onClick = remember {
                    {
                        pendingTransferApproval.value = null
                    }
                },
                enabled = !isPhoneBindingManagementSaving
            ) {
                Text("ביטול")
            }
        }
    }
}
