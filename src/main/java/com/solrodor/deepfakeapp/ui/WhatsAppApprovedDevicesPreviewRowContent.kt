/*
 * Draws a centered row with an outlined back button and a filled retry button for a pending
 * WhatsApp device add. The caller passes its state in as MutableState holders, so both actions
 * write straight into the caller's state instead of returning results. The back action gets only
 * onBack and the timeout state. The retry action gets the timed-out pending add, every state
 * holder, the API service, the crypto helper and the coroutine scope.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.network.ApiService
import kotlinx.coroutines.CoroutineScope

/**
 * Implements the composable function type, so an instance can be passed wherever a composable
 * lambda is expected.
 */
internal class WhatsAppApprovedDevicesPreviewRowContent(
    private val onBack: () -> Unit,
    private val deviceAddTimeoutPending: MutableState<PendingWhatsAppDeviceAdd?>,
    private val timedOutPending: PendingWhatsAppDeviceAdd?,
    private val context: Context,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String?>,
    private val retryableDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    private val pendingDeviceAdd: MutableState<PendingWhatsAppDeviceAdd?>,
    private val completingDeviceAdd: MutableState<Boolean>,
    private val api: ApiService,
    private val successMessage: MutableState<String?>,
    private val crypto: WhatsAppAccountCrypto,
    private val addingAccountId: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton(
                // The back action is only recreated when onBack changes
                onClick = remember(onBack) {
                    WhatsAppApprovedDevicesPreviewBackAction(
    onBack = onBack,
    deviceAddTimeoutPending = deviceAddTimeoutPending
)
                },
                content = ComposableSingletonsWhatsAppAccountManagementScreensKt.lambda_16,
            )
            // Fixed 10 dp gap between the back and retry buttons.
            Spacer(Modifier.width(10.dp))
            // The retry action is built again on every recomposition, so it always captures the
            // current timedOutPending. Its arguments are positional and must follow the
            // constructor's parameter order.
            Button(
                onClick = WhatsAppApprovedDevicesPreviewRetryAction(
    timedOutPending,
    deviceAddTimeoutPending,
    context,
    scope,
    errorMessage,
    onBack,
    retryableDeviceAdd,
    pendingDeviceAdd,
    completingDeviceAdd,
    api,
    successMessage,
    crypto,
    addingAccountId
),
                content = ComposableSingletonsWhatsAppAccountManagementScreensKt.lambda_17,
            )
        }
    }
}
