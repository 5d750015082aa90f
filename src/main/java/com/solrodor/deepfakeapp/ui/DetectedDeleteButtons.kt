/*
 * Renders a centered row of two outlined buttons, confirm and cancel, for deleting a detected
 * pending phone-binding request. Both are disabled while phone-binding management is saving. The
 * confirm click goes to PendingDeleteConfirmAction, which gets the delete callback, the request
 * and the shared pendingDetectedDelete state. The cancel click goes to PendingDeleteCancelAction,
 * which gets that same state.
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

import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel

/**
 * Implements a composable function type, so an instance can be passed wherever composable content
 * is expected.
 */
internal class DetectedDeleteButtons(
    private val onDeletePhoneBindingRequest: (String) -> Unit,
    private val request: PhoneBindingPendingUiModel,
    private val isPhoneBindingManagementSaving: Boolean,
    private val pendingDetectedDelete: MutableState<PhoneBindingPendingUiModel?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Center
        ) {
            // The request is bound when the action is built, so the click acts on this specific
            // request.
            OutlinedButton(
                onClick = PendingDeleteConfirmAction(
                    onDeletePhoneBindingRequest = onDeletePhoneBindingRequest,
                    request = request,
                    pendingDetectedDelete = pendingDetectedDelete
                ),
                enabled = !isPhoneBindingManagementSaving,
                content = { DeletePhoneRequestButtonLabel() }
            )

            // Keeps a fixed 12dp gap between the two buttons.
            Spacer(modifier = Modifier.width(12.dp))

            OutlinedButton(
                onClick = PendingDeleteCancelAction(pendingDetectedDelete = pendingDetectedDelete),
                enabled = !isPhoneBindingManagementSaving,
                content = { MyPhonesDialogCancelButtonLabel() }
            )
        }
    }
}
