/*
 * Renders the device-addition flow from the view-model's state flow. The heading follows
 * workflowType. The body is the first matching case: action selection, the addition details form,
 * one of the replacement setup steps, or a status view with retry, refresh and route-change
 * buttons. Text inputs live in remembered local state and reach the view-model only when a submit
 * callback is clicked. Cancel, unsupported-action, error and completion dialogs are drawn after
 * the column. Small private classes bind arguments to view-model methods for the click handlers.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.network.DeviceActionOptionDto

/**
 * The new-device flow after a sign-in on a device the account does not know: choose the route the
 * server offers (add an extra phone, replace a phone, re-enroll this phone), fill in its details
 * and follow the request until it completes. The host calls [DeviceAdditionViewModel.begin] first.
 */
@Composable
fun DeviceAdditionScreen(
    viewModel: DeviceAdditionViewModel,
    onCompleted: () -> Unit,
    onLoginRequired: () -> Unit,
    onBackToLogin: () -> Unit,
) {
    // Every emitted state recomposes the screen. The effect below is the only place that copies
    // values back into the fields.
    val uiState by viewModel.uiState.collectAsState()
    // Seeded once from the first state. Later recompositions keep the user's typing instead of
    // resetting to the view-model's values.
    val deviceDescription = remember { mutableStateOf(uiState.deviceDescription) }
    val phoneNumber = remember { mutableStateOf(uiState.phoneNumber) }
    val replacementReasonDetails = remember { mutableStateOf(uiState.replacementReasonDetails) }
    val cancelConfirmationVisible = remember { mutableStateOf(false) }
    // Any other workflowType value is treated as a plain addition.
    val isReenrollmentWorkflow = uiState.workflowType == "REENROLLMENT"
    val isReplacementWorkflow = uiState.workflowType == "REPLACEMENT"
    // A restored request brings its own inputs back into the fields.
    LaunchedEffect(uiState.requestId) {
        // Also runs on first composition. Blank restored values are skipped, so a new request id
        // never wipes what the user typed.
        if (uiState.deviceDescription.isNotBlank()) deviceDescription.value = uiState.deviceDescription
        if (uiState.phoneNumber.isNotBlank()) phoneNumber.value = uiState.phoneNumber
    }

    // Padding is applied inside the scroll, so it scrolls with the content.
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            text = when {
                isReenrollmentWorkflow -> "הפעלה מחדש של הטלפון הקיים"
                isReplacementWorkflow -> "החלפת טלפון"
                else -> "הוספת טלפון לחשבון"
            },
            style = MaterialTheme.typography.headlineSmall,
        )
        // Null or blank texts are simply omitted, with no placeholder.
        uiState.message?.takeIf { it.isNotBlank() }?.let { Text(it) }
        uiState.routeSummary?.takeIf { it.isNotBlank() }?.let { Text(it) }
        uiState.userInstruction?.takeIf { it.isNotBlank() }?.let { Text(it) }
        uiState.approvalInstruction?.takeIf { it.isNotBlank() }?.let { Text(it) }
        if (uiState.isBusy || uiState.isPolling) {
            CircularProgressIndicator()
        }

        when {
            // Branches are tested in order. A replacementStep is shown only when the stage is not
            // ACTION_SELECTION and not the addition DETAILS case.
            uiState.stage == DeviceAdditionStage.ACTION_SELECTION -> {
                // A null entry context shows no action buttons at all.
                uiState.entryContext?.actions.orEmpty().forEach { action: DeviceActionOptionDto ->
                    Button(
                        onClick = ActionOptionSelectCallback(viewModel::selectAction, action),
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !uiState.isBusy,
                    ) { Text(action.label) }
                }
            }

            // DETAILS in a replacement or re-enrollment workflow falls through to the
            // replacementStep branches or the status view.
            uiState.stage == DeviceAdditionStage.DETAILS && !isReplacementWorkflow && !isReenrollmentWorkflow -> {
                Button(onClick = SelectAdditionalExistingYes(viewModel::selectAdditionalExistingDeviceAvailability), content = OldPhoneAvailableButtonLabel)
                OutlinedButton(onClick = SelectAdditionalExistingNo(viewModel::selectAdditionalExistingDeviceAvailability), content = OldPhoneUnavailableButtonLabel)
                uiState.approvingDevices.forEach { device ->
                    OutlinedButton(
                        onClick = SelectApprovingDevice(viewModel::selectApprovingDevice, device.database_id),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // The check mark follows selectedApprovingDeviceId, compared by
                        // database_id.
                        Text((if (device.database_id == uiState.selectedApprovingDeviceId) "✓ " else "") + device.description)
                    }
                }
                if (uiState.approvingDevices.isNotEmpty()) {
                    // Continue appears only when at least one approving device is listed.
                    Button(onClick = viewModel::continueAdditionalDeviceAfterApproverSelection, content = ContinueWithSelectedPhoneButtonLabel)
                }
                OutlinedTextField(
                    value = deviceDescription.value,
                    onValueChange = AdditionalDeviceDescriptionInput(deviceDescription),
                    label = { Text("כינוי לטלפון החדש") },
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = phoneNumber.value,
                    onValueChange = PhoneNumberInput(phoneNumber),
                    label = { Text("מספר הטלפון הראשי (+9725XXXXXXXX)") },
                    modifier = Modifier.fillMaxWidth(),
                )
                // The submit callback reads both field states when clicked, so the latest typed
                // values are sent.
                Button(
                    onClick = SubmitAdditionalDevice(viewModel::submitAdditionalDevice, deviceDescription, phoneNumber),
                    enabled = !uiState.isBusy,
                ) { with(ReenrollmentButtonLabel(false)) { Label() } }
                // The two route buttons differ only in the Boolean passed to
                // switchToReplacementRoute.
                TextButton(onClick = { viewModel.switchToReplacementRoute(true) }, content = SwitchToReplacementOldAvailableButtonLabel)
                TextButton(onClick = { viewModel.switchToReplacementRoute(false) }, content = SwitchToReplacementOldUnavailableButtonLabel)
            }

            uiState.replacementStep == DeviceReplacementStep.SELECT_SOURCE_DEVICE -> {
                // Falls back to device_id when database_id is null. The check mark below uses the
                // same key, so the mark matches what the click sent.
                uiState.replacementDevices.forEach { device ->
                    OutlinedButton(
                        onClick = ReplacementSourceSelectCallback(
                            viewModel::selectReplacementSourceDevice,
                            device.database_id ?: device.device_id,
                        ),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        val selected = uiState.selectedSourceDeviceId != null &&
                            uiState.selectedSourceDeviceId == (device.database_id ?: device.device_id)
                        // Null parts are dropped before joining. For example, description "Work"
                        // with no phone shows just "Work".
                        Text(
                            (if (selected) "✓ " else "") +
                                listOfNotNull(device.description, device.primary_phone_number).joinToString(" · ")
                        )
                    }
                }
                // Shown whether or not a source device is selected.
                Button(onClick = viewModel::continueReplacementSourceDeviceSelection, content = ContinueWithSelectedPhoneButtonLabel)
            }

            uiState.replacementStep == DeviceReplacementStep.OLD_DEVICE_AVAILABILITY -> {
                Button(onClick = SelectOldDeviceYes(viewModel::selectOldDeviceAvailability), content = OldPhoneAvailableButtonLabel)
                OutlinedButton(onClick = SelectOldDeviceNo(viewModel::selectOldDeviceAvailability), content = OldPhoneUnavailableButtonLabel)
                TextButton(onClick = viewModel::backInReplacementSetup) { Text("חזרה") }
            }

            uiState.replacementStep == DeviceReplacementStep.REPLACEMENT_REASON -> {
                // oldDeviceAvailable is nullable, and both null and false select the unavailable
                // reasons.
                val reasons = if (uiState.oldDeviceAvailable == true) {
                    uiState.availableReplacementReasons
                } else {
                    uiState.unavailableReplacementReasons
                }
                reasons.forEach { reason ->
                    OutlinedButton(
                        onClick = SelectReplacementReason(viewModel::selectReplacementReason, reason),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text((if (reason.code == uiState.replacementReason) "✓ " else "") + reason.label)
                    }
                }
                // The details field appears only for code "OTHER". Its text is kept locally even
                // if another reason is chosen later.
                if (uiState.replacementReason == "OTHER") {
                    OutlinedTextField(
                        value = replacementReasonDetails.value,
                        onValueChange = ReplacementReasonDetailsInput(replacementReasonDetails),
                        label = ReplacementReasonDetailsFieldLabel,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                // The details text is passed on continue, and passed again with the description on
                // submit below.
                Button(
                    onClick = ContinueReplacementReasonSelection(
                        viewModel::continueReplacementReasonSelection,
                        replacementReasonDetails,
                    ),
                ) { with(ReenrollmentButtonLabel(false)) { Label() } }
                TextButton(onClick = viewModel::backInReplacementSetup) { Text("חזרה") }
            }

            uiState.replacementStep == DeviceReplacementStep.NEW_DEVICE_DETAILS -> {
                OutlinedTextField(
                    value = deviceDescription.value,
                    onValueChange = DeviceDescriptionInput(deviceDescription),
                    label = { Text("כינוי לטלפון החדש") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Button(
                    onClick = SubmitDeviceReplacement(
                        viewModel::submitDeviceReplacement,
                        deviceDescription,
                        replacementReasonDetails,
                    ),
                    enabled = !uiState.isBusy,
                ) { with(ApprovalButtonLabel(uiState.oldDeviceAvailable == true)) { Label() } }
                TextButton(onClick = viewModel::backInReplacementSetup) { Text("חזרה") }
            }

            else -> {
                // A code shows only when pairing is required and the code is non-blank.
                if (uiState.pairingRequired && !uiState.pairingCode.isNullOrBlank()) {
                    Text("קוד ההתאמה להזנה בטלפון המאשר:")
                    Text(uiState.pairingCode.orEmpty(), style = MaterialTheme.typography.headlineMedium)
                }
                if (uiState.securityWaitRequired && !uiState.securityWaitCompleted) {
                    Text("המתנת אבטחה עד ${uiState.securityWaitUntil.orEmpty()}")
                }
                if (uiState.finalizationPermissionGateRequired) {
                    Button(onClick = viewModel::continueFinalizationAfterPermissions) {
                        with(ReenrollmentButtonLabel(false)) { Label() }
                    }
                }
                if (uiState.canRetryFlashCall) {
                    Button(onClick = viewModel::retryFlashCall) { Text("שליחת שיחת אימות נוספת") }
                }
                if (uiState.canRetryExistingDeviceApproval) {
                    Button(onClick = viewModel::retryExistingDeviceApproval) { Text("בקשת אישור נוספת מהטלפון המאשר") }
                }
                // Email resend is offered only in the re-enrollment workflow, even if
                // canResendEmail is set otherwise.
                if (uiState.canResendEmail && isReenrollmentWorkflow) {
                    Button(onClick = viewModel::resendEmail) { Text("שליחת הודעת האימות לדוא\"ל מחדש") }
                }
                // Retry appears only when finalizing has stopped being busy.
                if (uiState.stage == DeviceAdditionStage.FINALIZING && !uiState.isBusy) {
                    Button(onClick = viewModel::retryFinalization) { Text("ניסיון נוסף") }
                }
                // Refresh is hidden only at TERMINAL and COMPLETED.
                if (uiState.stage != DeviceAdditionStage.TERMINAL && uiState.stage != DeviceAdditionStage.COMPLETED) {
                    OutlinedButton(onClick = viewModel::refreshStatus, enabled = !uiState.isBusy) { Text("בדיקת מצב הבקשה") }
                }
                if (uiState.canChangeRoute && !isReplacementWorkflow && !isReenrollmentWorkflow) {
                    TextButton(onClick = { viewModel.switchToReplacementRoute(true) }, content = SwitchToReplacementOldAvailableButtonLabel)
                    TextButton(onClick = { viewModel.switchToReplacementRoute(false) }, content = SwitchToReplacementOldUnavailableButtonLabel)
                }
            }
        }

        // Needs both canCancel and a non-blank request id. The click only opens the confirmation
        // dialog.
        if (uiState.canCancel && !uiState.requestId.isNullOrBlank()) {
            TextButton(onClick = ShowCancelConfirmation(cancelConfirmationVisible)) { Text("ביטול הבקשה") }
        }
        // A terminal re-enrollment discards the server-rejected state instead of the abandon path.
        // COMPLETED shows no back button, since the completion dialog handles the exit.
        if (uiState.stage == DeviceAdditionStage.TERMINAL && isReenrollmentWorkflow) {
            TextButton(onClick = {
                viewModel.discardServerRejectedReenrollmentState()
                if (viewModel.uiState.value.entryContext == null) onBackToLogin()
            }) { Text("חזרה למסך הכניסה") }
        } else if (uiState.stage != DeviceAdditionStage.COMPLETED) {
            // Reads viewModel.uiState.value rather than the collected uiState, so a synchronous
            // update by the call is already visible. Navigation happens only if entryContext
            // became null.
            TextButton(onClick = {
                // Leaving is refused while a re-enrollment is locked; the view-model says why.
                viewModel.abandonLocalState()
                if (viewModel.uiState.value.entryContext == null) onBackToLogin()
            }) { Text("חזרה למסך הכניסה") }
        }
    }

    // Visibility lives in local state. An outside tap, back and the dismiss button all just hide
    // the dialog.
    if (cancelConfirmationVisible.value) {
        AlertDialog(
            onDismissRequest = CancelDialogDismissCallback(cancelConfirmationVisible),
            text = { Text("לבטל את הבקשה?") },
            confirmButton = {
                TextButton(
                    onClick = CancelConfirmCallback(viewModel::cancelRequest, cancelConfirmationVisible),
                    content = ConfirmCancelRequestButtonLabel,
                )
            },
            dismissButton = {
                TextButton(onClick = CancelDialogDismissCallback(cancelConfirmationVisible)) { Text("חזרה") }
            },
        )
    }

    // Stays up for as long as unsupportedActionMessage is non-null.
    uiState.unsupportedActionMessage?.let { unsupportedMessage ->
        AlertDialog(
            onDismissRequest = viewModel::dismissUnsupportedActionMessage,
            title = UnsupportedActionDialogTitle,
            text = { Text(unsupportedMessage) },
            confirmButton = {
                TextButton(onClick = viewModel::dismissUnsupportedActionMessage, content = DismissUnsupportedActionButtonLabel)
            },
        )
    }

    // Likewise shown for as long as errorMessage is non-null.
    uiState.errorMessage?.let { errorMessage ->
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            title = DeviceAdditionErrorDialogTitle,
            text = { Text(errorMessage) },
            confirmButton = { TextButton(onClick = viewModel::dismissError, content = DismissErrorButtonLabel) },
        )
    }

    // Copied to a local so the null check smart-casts, because uiState is a delegated value.
    val completion = uiState.completion
    if (uiState.stage == DeviceAdditionStage.COMPLETED && completion != null) {
        // The workflow flag is captured when the dialog composes and chooses both the button label
        // and the completion path.
        AlertDialog(
            onDismissRequest = IgnoreCompletionDialogDismiss,
            text = { Text(completion.message) },
            confirmButton = {
                Button(
                    onClick = CompletionCallback(
                        isReenrollmentWorkflow,
                        viewModel::activateCompletedDevice,
                        onCompleted,
                        onLoginRequired,
                        onBackToLogin,
                    ),
                ) { with(ReenrollmentButtonLabel(isReenrollmentWorkflow)) { Label() } }
            },
        )
    }
}

/**
 * Binds one option so a click reports only its code, not the whole option object.
 */
private class ActionOptionSelectCallback(
    private val onSelectAction: (String) -> Unit,
    private val action: DeviceActionOptionDto,
) : () -> Unit {
    override fun invoke() {
        onSelectAction(action.code)
    }
}

/**
 * Captures the cancel function and the dialog flag, so the confirm button both closes and cancels.
 */
private class CancelConfirmCallback(
    private val onCancelRequest: () -> Unit,
    private val cancelConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Hide the dialog before cancelling, so it is already closed when the cancel handler runs.
        cancelConfirmationVisible.value = false
        onCancelRequest()
    }
}

private class CancelDialogDismissCallback(
    private val cancelConfirmationVisible: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Only hides the confirmation; the cancel request itself is never issued here.
     */
    override fun invoke() {
        cancelConfirmationVisible.value = false
    }
}

/**
 * Decides where the host goes after completion. Only a re-enrollment uses the Boolean returned by
 * activation.
 */
private class CompletionCallback(
    private val isReenrollmentWorkflow: Boolean,
    private val onActivateCompletedDevice: () -> Boolean,
    private val onCompleted: () -> Unit,
    private val onLoginRequired: () -> Unit,
    private val onBackToLogin: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        if (isReenrollmentWorkflow) {
            // Re-enrollment only completes when activation succeeded; otherwise a new login is needed.
            if (onActivateCompletedDevice()) {
                onCompleted()
            } else {
                onLoginRequired()
            }
        } else {
            // Outside re-enrollment the activation result is ignored and the flow always returns
            // to login.
            onActivateCompletedDevice()
            onBackToLogin()
        }
    }
}

/**
 * Button label chosen once at construction; the workflow flag cannot change while this instance is
 * reused.
 */
private class ReenrollmentButtonLabel(
    private val isReenrollmentWorkflow: Boolean,
) {
    /**
     * An extension on RowScope, so callers reach it with with(...) inside a button's content
     * lambda.
     */
    @Composable
    fun RowScope.Label() {
        // Hebrew label text; the re-enrollment branch differs from the ordinary continue label.
        Text(if (isReenrollmentWorkflow) "הפעלה מחדש" else "המשך")
    }
}

/**
 * Binds one source device identifier so the click passes it unchanged to the selection handler.
 */
private class ReplacementSourceSelectCallback(
    private val onSelectReplacementSourceDevice: (String) -> Unit,
    private val sourceDeviceIdentifier: String,
) : () -> Unit {
    /**
     * The identifier was fixed at composition, so a click selects the device as it was listed
     * then.
     */
    override fun invoke() {
        onSelectReplacementSourceDevice(sourceDeviceIdentifier)
    }
}
