/*
 * Draws the approval screen on a trusted phone from the view model's state and sends each user
 * action back to the view model. Polling runs only while the screen is in composition. The pairing
 * code, the rejection reason and the rejection dialog's visibility are local state, and the code
 * is sent to verifyPairingCode. Once state.details is set, the page shows the verified request.
 * Approving only asks the view model for an authenticationRequest; a LaunchedEffect keyed on that
 * request hands it to launchDeviceCredentialAuthentication together with the launcher and two id
 * holders, and DeviceCredentialResultHandler reports the outcome back under the stored id.
 * Rejecting opens a local dialog whose text goes to reject, and state.result opens a closing
 * dialog.
 */
package com.solrodor.deepfakeapp.deviceapproval

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.DeviceApprovalTransferredPhoneDto

/**
 * On a trusted phone: the account's pending requests to add or replace a device, checked while the
 * screen is open. The user types the pairing code the new device shows, sees the verified
 * request, and approves it with the lock-screen credential or rejects it.
 */
@Composable
fun DeviceApprovalScreen(
    viewModel: DeviceApprovalViewModel,
    onBack: () -> Unit,
) {
    // Every new state emitted by the view model recomposes the screen from here down.
    val state by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Held with remember rather than rememberSaveable, so the typed code survives recomposition
    // but is lost if the screen leaves composition.
    val pairingCode = remember { mutableStateOf("") }
    val rejectionReason = remember { mutableStateOf("") }
    val rejectionDialogVisible = remember { mutableStateOf(false) }
    // The result handler reads this id and clears it. The second holder is used only by
    // launchDeviceCredentialAuthentication.
    val activeAuthenticationRequestId = remember { mutableStateOf<String?>(null) }
    val launchedAuthenticationRequestId = remember { mutableStateOf<String?>(null) }
    // The handler lambda is rebuilt on each recomposition, but it captures the MutableState
    // itself, so it reads the id current when the result arrives rather than when it was built.
    val deviceCredentialLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        DeviceCredentialResultHandler(
            viewModel::onAuthenticationSucceeded,
            viewModel::onAuthenticationCancelled,
            activeAuthenticationRequestId,
        ),
    )

    // Keyed on viewModel, so polling starts once on entering composition and stops on leaving. A
    // different viewModel instance stops the old loop and starts a new one. The new
    // PollingDisposableEffect object built on each recomposition does not rerun the effect.
    DisposableEffect(viewModel, effect = PollingDisposableEffect(viewModel::startPolling, viewModel::stopPolling))
    // Reruns each time the request object changes, including when it becomes null, and cancels any
    // launch coroutine still running from the previous key.
    LaunchedEffect(state.authenticationRequest) {
        launchDeviceCredentialAuthentication(
            state,
            context,
            viewModel::onAuthenticationFailed,
            deviceCredentialLauncher,
            activeAuthenticationRequestId,
            launchedAuthenticationRequestId,
        )
    }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("אישור מכשיר חדש", style = MaterialTheme.typography.headlineSmall)
        // Only the empty-list message is conditional; the code entry below is shown even when
        // nothing is pending.
        if (state.pendingRequests.isEmpty()) {
            Text("אין כרגע בקשות ממתינות להוספה או להחלפה של מכשיר בחשבון.")
        }
        state.pendingRequests.forEach { request ->
            Column {
                // An explicit title wins. Otherwise request_type "DEVICE_REPLACEMENT" gets the
                // replacement title, and any other value, null included, gets the addition title.
                Text(
                    request.title ?: if (request.request_type == "DEVICE_REPLACEMENT") "בקשה להחלפת מכשיר" else "בקשה להוספת מכשיר",
                    style = MaterialTheme.typography.titleMedium,
                )
                // Null parts are skipped, so description "Pixel" with a null model gives just
                // "Pixel", and two nulls leave only the prefix.
                request.requested_device?.let { device ->
                    Text("המכשיר המבקש: " + listOfNotNull(device.description, device.device_model).joinToString(" · "))
                }
                request.source_device?.description?.let { Text("המכשיר המוחלף: $it") }
                request.masked_requested_phone_number?.let { Text("מספר הטלפון: $it") }
            }
        }
        // Disabled during a manual refresh. The button content comes from refreshButtonContent,
        // chosen by the same flag.
        OutlinedButton(onClick = viewModel::refresh, enabled = !state.isRefreshing, content = refreshButtonContent(state.isRefreshing))

        val details = state.details
        // No verified request yet, so the code entry is shown. After a successful decision the
        // view model clears details, and the entry comes back.
        if (details == null) {
            // Trimming on each keystroke removes spaces at both ends but keeps inner ones, so " 12
            // 34 " is stored as "12 34".
            OutlinedTextField(
                value = pairingCode.value,
                onValueChange = { pairingCode.value = it.trim() },
                label = { Text("קוד ההתאמה המוצג בטלפון החדש") },
                modifier = Modifier.fillMaxWidth(),
            )
            // The default of 0 means the server has not reported a length, so no hint is shown.
            if (state.pairingCodeLength > 0) {
                PairingCodeLengthHint(state)
            }
            // Disabled only while a verification runs. A blank code still reaches the view model,
            // which rejects it with an error message.
            Button(
                onClick = { viewModel.verifyPairingCode(pairingCode.value) },
                enabled = !state.isVerifyingPairingCode,
            ) { VerifyCodeButtonContent(state) }
        } else {
            Text(details.title, style = MaterialTheme.typography.titleMedium)
            Text(details.question)
            details.requestedDevice?.let { device ->
                Text("המכשיר המבקש: " + listOfNotNull(device.description, device.device_model).joinToString(" · "))
            }
            (details.maskedRequestedPhoneNumber ?: details.requestedPhoneNumber)?.let { Text("מספר הטלפון: $it") }
            details.sourceDevice?.description?.let { Text("המכשיר המוחלף: $it") }
            details.sourcePrimaryPhoneNumber?.let { Text("המספר הראשי של המכשיר המוחלף: $it") }
            if (details.transferredPhoneNumbers.isNotEmpty()) {
                // Each phone goes through DisplayLabelTransform, and the labels are joined as "a,
                // b".
                Text("מספרים שיועברו: " + details.transferredPhoneNumbers.joinToString(", ", transform = DisplayLabelTransform))
            }
            (details.replacementReasonLabel ?: details.replacementReason)?.let { Text("סיבת ההחלפה: $it") }
            // Details made only of whitespace are not shown.
            details.replacementReasonDetails?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // Also disabled while an authentication request is pending, so a second tap cannot
            // replace the request id while the lock-screen prompt is open.
            Button(
                onClick = viewModel::confirmApproval,
                enabled = !state.isSubmittingDecision && state.authenticationRequest == null,
            ) { ConfirmDecisionButtonContent(state) }
            // Rejection does not go through the lock screen. This only opens the dialog below,
            // with its reason reset.
            OutlinedButton(
                onClick = RejectionResetAction(rejectionReason, rejectionDialogVisible),
                enabled = !state.isSubmittingDecision,
                content = RejectRequestButtonLabel,
            )
        }
        // The error line stays until later state replaces or clears errorMessage.
        state.errorMessage?.let { message ->
            Text(message, color = MaterialTheme.colorScheme.error)
        }
        TextButton(onClick = onBack, content = DeviceApprovalBackButtonLabel)
    }

    // Dismissing or cancelling closes the dialog without sending anything. Confirming closes it
    // and then passes the raw text to reject, which trims it and turns a blank reason into null.
    if (rejectionDialogVisible.value) {
        AlertDialog(
            onDismissRequest = { rejectionDialogVisible.value = false },
            title = RejectionDialogTitle,
            text = {
                OutlinedTextField(
                    value = rejectionReason.value,
                    onValueChange = { rejectionReason.value = it },
                    label = RejectionReasonFieldLabel,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        rejectionDialogVisible.value = false
                        viewModel.reject(rejectionReason.value)
                    },
                    content = ConfirmRejectionButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = { rejectionDialogVisible.value = false }, content = CancelRejectionButtonLabel) },
        )
    }

    // Shown while a result exists. Tapping outside and pressing close both call dismissResult.
    state.result?.let { result ->
        AlertDialog(
            onDismissRequest = viewModel::dismissResult,
            text = { DeviceApprovalResultMessageText(result) },
            confirmButton = { TextButton(onClick = viewModel::dismissResult, content = CloseApprovalResultButtonLabel) },
        )
    }
}

/**
 * Content for the approve button. The RowScope receiver lets the spinner and label sit in the
 * Button's row.
 */
@Composable
private fun RowScope.ConfirmDecisionButtonContent(state: DeviceApprovalUiState) {
    // The spinner appears only while the decision is being submitted; the label stays visible
    // either way.
    if (state.isSubmittingDecision) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        // The 8dp spacer separates the spinner from the label and is added only with the spinner.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(text = "אישור")
}

@Composable
private fun DeviceApprovalResultMessageText(result: DeviceApprovalDecisionResult) {
    // Right alignment with full width keeps the message flush to the right edge, matching the
    // right-to-left Hebrew text used on this screen.
    Text(
        text = result.message,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Right
    )
}

/**
 * Builds the activity-result callback around the shared id holder, so success and cancellation are
 * reported under the id that started the prompt.
 */
private fun DeviceCredentialResultHandler(
    onAuthenticationSucceeded: (String) -> Unit,
    onAuthenticationCancelled: (String) -> Unit,
    activeAuthenticationRequestId: MutableState<String?>
): (ActivityResult) -> Unit {
    return { result ->
        val requestId = activeAuthenticationRequestId.value
        // The pending id is cleared before dispatching, so a repeated or late result cannot
        // complete the same request twice.
        activeAuthenticationRequestId.value = null
        // A result arriving with no pending request is dropped; any non-OK result code counts as
        // cancellation.
        if (!requestId.isNullOrBlank()) {
            // Only RESULT_OK counts as success; backing out of the lock screen, for example, gives
            // RESULT_CANCELED and reports a cancellation.
            if (result.resultCode == Activity.RESULT_OK) {
                onAuthenticationSucceeded(requestId)
            } else {
                onAuthenticationCancelled(requestId)
            }
        }
    }
}

/**
 * Function object mapping each transferred phone to its display label.
 */
private object DisplayLabelTransform : (DeviceApprovalTransferredPhoneDto) -> CharSequence {
    /**
     * Used as the transform of joinToString, so each phone contributes its displayLabel() text.
     */
    override fun invoke(phone: DeviceApprovalTransferredPhoneDto): CharSequence =
        phone.displayLabel()
}

/**
 * With a length of 6, for example, the hint reads the fixed sentence with 6 in place.
 */
@Composable
private fun PairingCodeLengthHint(state: DeviceApprovalUiState) {
    // Shows the configured code length to the user; the text is fixed Hebrew.
    Text(text = "קוד התאמה בן ${state.pairingCodeLength} תווים")
}

/**
 * A class that implements the effect function type, so it can be passed directly as
 * DisposableEffect's effect argument.
 */
private class PollingDisposableEffect(
    private val onStartPolling: () -> Unit,
    private val onStopPolling: () -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Starts polling on entering composition; the returned result stops it on dispose, pairing
     * each start with one stop.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        onStartPolling()
        return OnDisposeEffectResult(onStopPolling)
    }
}

/**
 * Function object used as the reject button's onClick, writing both dialog state holders.
 */
private class RejectionResetAction(
    private val rejectionReason: MutableState<String>,
    private val rejectionDialogVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Always opens the dialog with an empty reason, dropping earlier text.
     */
    override fun invoke() {
        rejectionReason.value = ""
        rejectionDialogVisible.value = true
    }
}

/**
 * Content of the verify button, laid out the same way as ConfirmDecisionButtonContent.
 */
@Composable
private fun RowScope.VerifyCodeButtonContent(state: DeviceApprovalUiState) {
    // The spinner is shown only while verification runs, and sits inside the button row before the
    // label.
    if (state.isVerifyingPairingCode) {
        // onPrimary keeps the spinner visible on the primary-coloured button; 18dp fits it beside
        // the label.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = MaterialTheme.colorScheme.onPrimary,
            strokeWidth = 2.dp
        )
        // Added only together with the spinner, so the label stays unpadded when idle.
        Spacer(modifier = Modifier.width(8.dp))
    }
    Text(text = "אימות קוד ההתאמה")
}
