/*
 * Renders the account's devices and open binding requests from ProfileViewModel.uiState, and sends
 * every button to a view-model call, directly or through the remembered lambdas built at the top.
 * Dialog visibility, drafts and selections live in remembered MutableState holders, which are
 * handed to small action classes and child composables that read and write them; setting a holder
 * is what opens its dialog. LaunchedEffect blocks follow the binding flow to drive the
 * verification dialog, its timeout and the cancel after a timeout. Owner checks run a
 * BiometricPrompt with a lock-screen fallback, and their results return through two
 * activity-result launchers into the same holders.
 */
package com.solrodor.deepfakeapp.ui

import android.app.KeyguardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.device.DeviceIdentityProvider
import com.solrodor.deepfakeapp.profile.PhoneBindingPendingUiModel
import com.solrodor.deepfakeapp.profile.ProfileViewModel
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * My phones: the devices of the account and the numbers bound to each, adding a number to this
 * device by flash call, the open binding and transfer requests, and removing a number. The
 * focused ids and the add-phone deep link come from `deepfakeapp://my-phones`.
 */
@Composable
fun MyPhonesScreen(
    viewModel: ProfileViewModel,
    focusedDeviceId: String? = null,
    focusedBindingId: String? = null,
    addPhoneDeepLinkRequestId: Int = 0,
    addPhoneDeepLinkPhoneNumber: String? = null,
    addPhoneDeepLinkEditable: Boolean = true,
    addPhoneDeepLinkExistingRequestId: String? = null,
) {
    // collectAsState recomposes the screen on every new uiState, so every read below sees the
    // latest snapshot.
    val uiState by viewModel.uiState.collectAsState()
    val context = LocalContext.current
    // Computed once for the life of this composition and then compared with device ids to tell
    // which listed device is this phone.
    val currentDeviceId = remember { DeviceIdentityProvider.getOrCreateDeviceId(context) }
    val devices = uiState.myPhones
    val phoneBindingFlow = uiState.phoneBindingFlow
    // True while either a binding action or a request is being handled. It disables the transfer,
    // delete, removal and set-primary buttons until both flags clear.
    val isPhoneBindingManagementSaving = uiState.isBindingActionLoading || uiState.isHandlingPhoneBindingRequest

    // Each callback is remembered with no key, so it keeps one identity across recompositions and
    // children get a stable lambda; all of them capture the viewModel of the first composition.
    val onDismissPhoneBindingError: () -> Unit = remember { { viewModel.clearPhoneBindingError() } }
    val onDismissPhoneBindingMessage: () -> Unit = remember { { viewModel.clearPhoneBindingMessage() } }
    val onResetPhoneBindingFlow: () -> Unit = remember { { viewModel.resetPhoneBindingFlow() } }
    val onStartPhoneBindingAdd: (String) -> Unit = remember { { phone -> viewModel.startPhoneBindingAdd(phone) } }
    val onStartPhoneBindingAction: (String) -> Unit = remember { { id -> viewModel.startPhoneBindingAction(id) } }
    val onConfirmFinalPhoneBinding: (String?) -> Unit = remember { { id -> viewModel.confirmFinalPhoneBinding(id) } }
    val onRemovePhoneBinding: (String, String) -> Unit = remember { { id, phone -> viewModel.removePhoneBinding(id, phone) } }
    val onDeletePhoneBindingRequest: (String) -> Unit = remember { { id -> viewModel.cancelPhoneBinding(id) } }
    // Passes no request id, unlike onDeletePhoneBindingRequest, which names the request to cancel.
    val onCancelPhoneBinding: () -> Unit = remember { { viewModel.cancelPhoneBinding(null) } }
    val onApprovePhoneBindingTransferFromSource: (String) -> Unit =
        remember { { id -> viewModel.approvePhoneBindingTransferFromSource(id) } }
    val onRejectPhoneBindingTransfer: (String) -> Unit = remember { { id -> viewModel.rejectPhoneBindingTransferFromSource(id) } }
    val onContinuePhoneBindingTransferWithoutSourceDevice: (String, String) -> Unit =
        remember { { id, password -> viewModel.continuePhoneBindingTransferWithoutSourceDevice(id, password) } }
    // A detected number is retried by restarting its call-detected request from the beginning.
    val onRetryCallDetectedPhoneBinding: (String) -> Unit = { phone ->
        uiState.pendingPhoneBindings.firstOrNull { it.phoneNumber == phone }
            ?.let { viewModel.startPhoneBindingAction(it.requestId, restartFromBeginning = true) }
    }

    // Add-phone dialog
    val addPhoneDialogVisible = remember { mutableStateOf(false) }
    // A TextFieldValue keeps the cursor and selection along with the text, so rewriting the draft
    // can also place the cursor.
    val addPhoneDraft = remember { mutableStateOf(TextFieldValue("")) }
    val addPhoneFieldEditable = remember { mutableStateOf(true) }
    val addPhoneExistingRequestId = remember { mutableStateOf<String?>(null) }
    // Starts at 0, the same as the default addPhoneDeepLinkRequestId; addPhoneDeepLinkEffect
    // receives both values along with the add-phone holders.
    val lastHandledAddPhoneDeepLinkRequestId = remember { mutableStateOf(0) }

    // Phone verification dialog
    val verificationBaselineRequestId = remember { mutableStateOf<String?>(null) }
    // Null until a verification starts. The timeout effect is keyed on this value, so each new
    // start time restarts the timeout check.
    val phoneVerificationStartedAtMs = remember { mutableStateOf<Long?>(null) }
    // Keys the cancel effect: flipping it restarts phoneCancelAfterTimeout, which gets this flag,
    // the baseline id and the already-cancelled id.
    val phoneVerificationTimedOut = remember { mutableStateOf(false) }
    val cancelledTimedOutRequestId = remember { mutableStateOf<String?>(null) }
    val phoneVerificationFlowObserved = remember { mutableStateOf(false) }
    // Holds null, true or false. The verification dialog reads it once per recomposition for its
    // title, text and button row.
    val phoneVerificationResult = remember { mutableStateOf<Boolean?>(null) }
    val phoneVerificationResultMessage = remember { mutableStateOf<String?>(null) }
    val phoneVerificationDialogVisible = remember { mutableStateOf(false) }

    // Device-owner approval of a call-detected number, and the unlock for a transfer without the
    // previous phone.
    val detectedFinalAuthErrorMessage = remember { mutableStateOf<String?>(null) }
    // Records which request the lock-screen result belongs to. The result handler below is built
    // with this holder together with onConfirmFinalPhoneBinding and the error holder.
    val detectedFinalCredentialRequestId = remember { mutableStateOf<String?>(null) }
    // Launchers are registered during composition and unconditionally, so this one exists before
    // any button can launch it; it is kept across recompositions.
    val detectedDeviceCredentialLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        DetectedDeviceCredentialResultHandler(onConfirmFinalPhoneBinding, detectedFinalCredentialRequestId, detectedFinalAuthErrorMessage)
    )
    val localUnlockErrorMessage = remember { mutableStateOf<String?>(null) }
    // Set before the unlock prompt and read after it, tying the password dialog to one transfer
    // request.
    val sourceUnavailableRequestId = remember { mutableStateOf<String?>(null) }
    val sourceUnavailablePassword = remember { mutableStateOf(TextFieldValue("")) }
    val sourceUnavailablePasswordDialogVisible = remember { mutableStateOf(false) }
    // A second launcher for the transfer unlock; its handler gets the password, dialog-visible,
    // error and request-id holders.
    val deviceCredentialLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
        DeviceCredentialResultHandler(
            sourceUnavailablePassword,
            sourceUnavailablePasswordDialogVisible,
            localUnlockErrorMessage,
            sourceUnavailableRequestId
        )
    )

    // Dialogs and selection
    val pendingTransferApproval = remember { mutableStateOf<PhoneBindingPendingUiModel?>(null) }
    val pendingTransferRejection = remember { mutableStateOf<PhoneBindingPendingUiModel?>(null) }
    val pendingDetectedRetry = remember { mutableStateOf<PhoneBindingPendingUiModel?>(null) }
    val pendingDetectedDelete = remember { mutableStateOf<PhoneBindingPendingUiModel?>(null) }
    // Non-null opens the actions dialog for that number. Like the other pending holders here, it
    // is turned into a dialog by a null check at the end of the screen.
    val selectedActionsPhone = remember { mutableStateOf<MyPhoneNumberUiModel?>(null) }
    val pendingRemoval = remember { mutableStateOf<MyPhoneNumberUiModel?>(null) }
    // If the stored id matches no device in the current list, selectedDevice becomes null and the
    // device section is hidden.
    val selectedDeviceId = remember { mutableStateOf<String?>(null) }
    val deviceMenuExpanded = remember { mutableStateOf(false) }
    val confirmRetryFlashCall = remember { mutableStateOf(false) }
    val isEditingDescription = remember { mutableStateOf(false) }
    val descriptionDraft = remember { mutableStateOf("") }

    // The source is uppercased with Locale.US, so locale-specific case rules cannot change the
    // comparison. A null source becomes empty and never matches.
    val currentFlowIsCallDetectedAdd = !phoneBindingFlow.isTransfer() &&
        phoneBindingFlow.requestSource.orEmpty().uppercase(Locale.US) == "CALL_DETECTED"

    // The Unit key loads the phones once, when the screen enters composition, and not again on
    // recomposition.
    LaunchedEffect(Unit) { viewModel.loadMyPhones() }
    // Reruns whenever the device list or either focus id changes. The focus pick runs before the
    // default pick, and both write selectedDeviceId.
    LaunchedEffect(devices, focusedDeviceId, focusedBindingId) {
        selectDeviceFromFocus(focusedDeviceId, focusedBindingId, devices, selectedDeviceId)
        selectDefaultDevice(devices, selectedDeviceId, currentDeviceId)
    }
    // Keyed on the request id alone, so only a new id reruns the handler; a repeated link with the
    // same id does not.
    LaunchedEffect(addPhoneDeepLinkRequestId) {
        addPhoneDeepLinkEffect(
            addPhoneDeepLinkRequestId,
            addPhoneDeepLinkPhoneNumber,
            addPhoneDeepLinkEditable,
            addPhoneDeepLinkExistingRequestId,
            onDismissPhoneBindingError,
            onDismissPhoneBindingMessage,
            lastHandledAddPhoneDeepLinkRequestId,
            addPhoneDraft,
            addPhoneFieldEditable,
            addPhoneExistingRequestId,
            addPhoneDialogVisible
        )
    }
    // Reruns when the flow value stops being equal to the last one, and also when the verification
    // dialog opens or closes.
    LaunchedEffect(phoneBindingFlow, phoneVerificationDialogVisible.value) {
        handlePhoneVerificationFlow(
            phoneBindingFlow,
            currentFlowIsCallDetectedAdd,
            phoneVerificationDialogVisible,
            phoneVerificationResult,
            verificationBaselineRequestId,
            phoneVerificationFlowObserved,
            phoneVerificationResultMessage
        )
    }
    // Restarts the timeout check on a new start time or a new flow status; the flow status and the
    // start time are the only keys.
    LaunchedEffect(phoneVerificationStartedAtMs.value, phoneBindingFlow.status) {
        phoneVerificationTimeoutCheck(
            phoneBindingFlow,
            onCancelPhoneBinding,
            phoneVerificationStartedAtMs,
            phoneVerificationDialogVisible,
            phoneVerificationResult,
            phoneVerificationTimedOut,
            phoneVerificationResultMessage,
            verificationBaselineRequestId,
            cancelledTimedOutRequestId
        )
    }
    // Keyed on the flow's request id and the timed-out flag, so a new request or a new timeout
    // re-evaluates the cancel.
    LaunchedEffect(phoneBindingFlow.requestId, phoneVerificationTimedOut.value) {
        phoneCancelAfterTimeout(
            phoneBindingFlow,
            onCancelPhoneBinding,
            phoneVerificationTimedOut,
            verificationBaselineRequestId,
            cancelledTimedOutRequestId
        )
    }

    // Null when nothing is selected or the id is gone from the list; then the device card, its
    // numbers and the add button are all skipped.
    val selectedDevice = devices.firstOrNull { it.id == selectedDeviceId.value }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The spinner shows only while nothing has loaded yet. Once devices exist, a reload keeps
        // the list on screen.
        if (uiState.isProfileLoading && devices.isEmpty()) {
            CircularProgressIndicator()
        }
        // listOfNotNull drops absent messages, so only present ones render, one line each in the
        // error colour and in this fixed order.
        listOfNotNull(
            uiState.myPhonesError,
            uiState.errorMessage,
            uiState.bindingActionErrorMessage,
            uiState.pendingPhoneBindingMessage,
            localUnlockErrorMessage.value,
            detectedFinalAuthErrorMessage.value
        ).forEach { text ->
            Text(text, color = MaterialTheme.colorScheme.error, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
        }
        // The flow's own message is withheld while the verification dialog is open; the other info
        // messages show regardless.
        listOfNotNull(
            uiState.myPhoneDescriptionSaveMessage,
            uiState.bindingActionMessage,
            uiState.pendingPhoneBindingSuccessMessage,
            uiState.phoneBindingStatusMessage,
            uiState.infoMessage,
            phoneBindingFlow.message.takeUnless { phoneVerificationDialogVisible.value }
        ).forEach { text ->
            Text(text, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
        }

        // Device card: the selector, the description with its edit button, the model and the id.
        if (selectedDevice != null) {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The selector appears only with two or more devices. Its label falls back to
                    // the model when the description is null or blank.
                    if (devices.size > 1) {
                        OutlinedButton(onClick = OpenDeviceMenuAction(deviceMenuExpanded)) {
                            Text(selectedDevice.description?.takeIf { it.isNotBlank() } ?: selectedDevice.model)
                        }
                        // Dismissing only collapses the menu and keeps the current selection.
                        // Picking a device also ends description editing.
                        DropdownMenu(expanded = deviceMenuExpanded.value, onDismissRequest = { deviceMenuExpanded.value = false }) {
                            devices.forEach { device ->
                                DropdownMenuItem(
                                    text = { Text(device.description?.takeIf { it.isNotBlank() } ?: device.model) },
                                    onClick = {
                                        selectedDeviceId.value = device.id
                                        deviceMenuExpanded.value = false
                                        isEditingDescription.value = false
                                    }
                                )
                            }
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth()) {
                        if (isEditingDescription.value) {
                            // Only the draft is edited; nothing reaches the view model until the
                            // save action runs.
                            OutlinedTextField(
                                value = descriptionDraft.value,
                                onValueChange = { descriptionDraft.value = it },
                                singleLine = true,
                                modifier = Modifier.weight(1f)
                            )
                        } else {
                            // A missing description shows as empty text here, while the selector
                            // above falls back to the model.
                            Text(
                                selectedDevice.description.orEmpty(),
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.titleMedium
                            )
                        }
                        // Builds the action and invokes it at once, with editing offered only on
                        // this physical phone. Save sends the draft and leaves edit mode without
                        // waiting for isSavingMyPhoneDescription; starting an edit seeds the draft
                        // from the saved description.
                        DeviceDetailsDescriptionAction(
                            canEditDescription = isCurrentPhysicalDevice(selectedDevice, currentDeviceId),
                            isEditing = isEditingDescription.value,
                            onSaveDescription = {
                                viewModel.updateMyPhoneDescription(selectedDevice.id, descriptionDraft.value)
                                isEditingDescription.value = false
                            },
                            onStartEditing = {
                                descriptionDraft.value = selectedDevice.description.orEmpty()
                                isEditingDescription.value = true
                            },
                            isSaving = uiState.isSavingMyPhoneDescription
                        )()
                    }
                    if (isEditingDescription.value) {
                        DeviceDescriptionLengthHint()
                    }
                    // Constructed and invoked in one step, so each recomposition builds them from
                    // the current editing flag and device.
                    DeviceDetailsModelText(isEditingDescription.value, selectedDevice)()
                    DeviceDetailsLayoutDirection(selectedDevice)()
                }
            }

            // The numbers of the selected device; tapping one opens its actions.
            selectedDevice.phoneNumbers.forEach { phone ->
                Text(
                    text = displayPhoneNumber(phone.phoneNumber) + if (phone.isPrimary) " (ראשי)" else "",
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = phone.canRemove || phone.pendingActionRequestId != null) {
                            // Numbers that can be neither removed nor confirmed stay unclickable.
                            // The others go to SelectActionsPhoneAction with the holder that
                            // drives the actions dialog.
                            SelectActionsPhoneAction(selectedActionsPhone)(phone)
                        }
                        .padding(vertical = 8.dp),
                    textAlign = TextAlign.Right
                )
            }

            // Adding a number is offered only when the selected device is this phone, matched by
            // isCurrentPhysicalDevice.
            if (isCurrentPhysicalDevice(selectedDevice, currentDeviceId)) {
                OutlinedButton(
                    onClick = ResetAddPhoneDialogAction(
                        onDismissPhoneBindingError,
                        addPhoneDraft,
                        addPhoneFieldEditable,
                        addPhoneExistingRequestId,
                        addPhoneDialogVisible
                    ),
                    modifier = Modifier.fillMaxWidth()
                ) { AddPhoneToDeviceButtonLabel() }
            }
        }

        // Open requests: start or resume, final approval, transfer decisions, retries and delete.
        uiState.pendingPhoneBindings.forEach { request ->
            val status = request.status.uppercase(Locale.US)
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(displayPhoneNumber(request.phoneNumber), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
                    request.failureReason?.takeIf { it.isNotBlank() }?.let {
                        Text(it, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right)
                    }
                    // The source-side choice shows only on the request's source device and only
                    // while the status is TRANSFER_REQUIRED. Both buttons fill a pending holder,
                    // which opens a confirmation dialog instead of acting at once.
                    if (request.isTransfer && request.isSourceDevice(currentDeviceId) && status == "TRANSFER_REQUIRED") {
                        OutlinedButton(
                            onClick = TransferApprovalAction(request, pendingTransferApproval),
                            enabled = !isPhoneBindingManagementSaving
                        ) {
                            with(ApproveTransferButtonLabel) { invoke() }
                        }
                        OutlinedButton(
                            onClick = TransferRejectionAction(request, pendingTransferRejection),
                            enabled = !isPhoneBindingManagementSaving
                        ) {
                            Text("דחייה")
                        }
                    }
                    // Target-side steps are picked by the uppercased status. A status not listed,
                    // or TRANSFER_REQUIRED without canUseSourceDeviceUnavailable, shows no step
                    // button.
                    if (request.isTargetDevice(currentDeviceId)) {
                        when (status) {
                            "ACTION_REQUIRED" -> OutlinedButton(
                                onClick = PendingRequestStartAction(
                                    onDismissPhoneBindingError, onDismissPhoneBindingMessage, onStartPhoneBindingAction, request
                                ),
                                enabled = !phoneBindingFlow.isBusy
                            ) { PhoneBindingButtonText(request) }
                            "FINAL_DEVICE_CONFIRMATION_PENDING" -> OutlinedButton(
                                onClick = {
                                    if (!request.isTransfer && request.requestSource.orEmpty().uppercase(Locale.US) == "CALL_DETECTED") {
                                        // A call-detected add that is not a transfer first needs
                                        // the device owner's biometric or lock-screen approval;
                                        // every other final confirmation is sent straight away.
                                        requestDetectedPhoneFinalApproval(
                                            context = context,
                                            finalAuthErrorMessage = detectedFinalAuthErrorMessage,
                                            finalCredentialRequestId = detectedFinalCredentialRequestId,
                                            onConfirmFinalPhoneBinding = onConfirmFinalPhoneBinding,
                                            deviceCredentialLauncher = detectedDeviceCredentialLauncher,
                                            requestId = request.requestId,
                                        )
                                    } else {
                                        onConfirmFinalPhoneBinding(request.requestId)
                                    }
                                },
                                enabled = !phoneBindingFlow.isConfirmingFinalDevice,
                                content = FinalDeviceConfirmationButtonLabel
                            )
                            "TRANSFER_REQUIRED" -> if (request.canUseSourceDeviceUnavailable) OutlinedButton(
                                onClick = {
                                    requestLocalDeviceUnlock(
                                        context = context,
                                        localUnlockErrorMessage = localUnlockErrorMessage,
                                        sourceUnavailableRequestId = sourceUnavailableRequestId,
                                        sourceUnavailablePassword = sourceUnavailablePassword,
                                        sourceUnavailablePasswordDialogVisible = sourceUnavailablePasswordDialogVisible,
                                        deviceCredentialLauncher = deviceCredentialLauncher,
                                        requestId = request.requestId,
                                    )
                                },
                                content = SourceDeviceUnavailableButtonLabel
                            )
                            "FLASH_CALL_PENDING", "DEVICE_CHALLENGE_ISSUED", "EMAIL_CONFIRMATION_PENDING" -> OutlinedButton(
                                onClick = { onStartPhoneBindingAction(request.requestId) },
                                enabled = !phoneBindingFlow.isBusy,
                                content = StartPendingVerificationButtonLabel
                            )
                        }
                        // Retry and refresh appear only on the card whose request id equals the
                        // one the live flow is tracking.
                        if (request.canRetryFlashCall && phoneBindingFlow.requestId == request.requestId) {
                            OutlinedButton(onClick = RetryFlashCallConfirmAction(confirmRetryFlashCall), content = RetryPhoneBindingFlashCallButtonLabel)
                        }
                        if (phoneBindingFlow.requestId == request.requestId) {
                            OutlinedButton(onClick = { viewModel.refreshPhoneBindingStatus(request.requestId) }, content = RefreshPhoneBindingStatusButtonLabel)
                        }
                        // Call-detected adds get a restart-from-start retry in every status except
                        // ACTION_REQUIRED, which shows the start button instead. The retry asks
                        // for confirmation through pendingDetectedRetry.
                        if (!request.isTransfer && request.requestSource.orEmpty().uppercase(Locale.US) == "CALL_DETECTED" &&
                            status != "ACTION_REQUIRED"
                        ) {
                            OutlinedButton(onClick = { pendingDetectedRetry.value = request }) { MyPhonesRetryButtonLabel() }
                        }
                    }
                    // Delete depends only on canCancel, so it shows on the source, the target or
                    // any other device alike, and it first asks for confirmation.
                    if (request.canCancel) {
                        OutlinedButton(onClick = { pendingDetectedDelete.value = request }, enabled = !isPhoneBindingManagementSaving) {
                            DeletePhoneRequestButtonLabel()
                        }
                    }
                }
            }
        }
    }

    // The confirm slot carries the verification controls and receives every verification holder
    // together with the draft and the existing request id.
    if (addPhoneDialogVisible.value) {
        AlertDialog(
            onDismissRequest = MyPhonesScreenDismissAddPhone(addPhoneDialogVisible),
            text = { AddPhoneFieldColumn(addPhoneFieldEditable, addPhoneDraft) },
            confirmButton = {
                PhoneVerificationButtonsRow(
                    phoneBindingFlow,
                    onDismissPhoneBindingError,
                    onDismissPhoneBindingMessage,
                    onStartPhoneBindingAction,
                    onStartPhoneBindingAdd,
                    addPhoneDialogVisible,
                    addPhoneDraft,
                    verificationBaselineRequestId,
                    phoneVerificationStartedAtMs,
                    phoneVerificationTimedOut,
                    cancelledTimedOutRequestId,
                    phoneVerificationFlowObserved,
                    phoneVerificationResult,
                    phoneVerificationResultMessage,
                    phoneVerificationDialogVisible,
                    addPhoneExistingRequestId
                )
            }
        )
    }

    if (phoneVerificationDialogVisible.value) {
        // Read once, so the title, the text and the buttons always agree on the same outcome. When
        // the flow has no number yet, the typed draft is shown instead.
        val verificationSucceeded = phoneVerificationResult.value
        AlertDialog(
            onDismissRequest = KeepPhoneVerificationDialogOpen,
            title = { PhoneVerificationDialogTitle(verificationSucceeded)() },
            text = {
                PhoneVerificationDialogText(
                    verificationSucceeded,
                    phoneBindingFlow.phoneNumber.ifBlank { addPhoneDraft.value.text },
                    phoneVerificationResultMessage
                )()
            },
            confirmButton = {
                PhoneVerificationResultButtonRow(
                    verificationSucceeded,
                    phoneBindingFlow,
                    currentFlowIsCallDetectedAdd,
                    onConfirmFinalPhoneBinding,
                    onDismissPhoneBindingError,
                    onResetPhoneBindingFlow,
                    phoneVerificationDialogVisible,
                    phoneVerificationStartedAtMs,
                    phoneVerificationResult,
                    phoneVerificationResultMessage,
                    phoneVerificationFlowObserved,
                    phoneVerificationTimedOut,
                    context,
                    detectedFinalAuthErrorMessage,
                    detectedFinalCredentialRequestId,
                    detectedDeviceCredentialLauncher
                )()
            }
        )
    }

    // A binding error outside the verification dialog.
    val flowError = phoneBindingFlow.errorMessage
    // Shown only while the verification dialog is closed, so the two never stack. Dismissing or
    // closing it clears the flow error.
    if (flowError != null && !phoneVerificationDialogVisible.value) {
        AlertDialog(
            onDismissRequest = onDismissPhoneBindingError,
            title = { PhoneBindingErrorDialogTitle() },
            text = { Text(flowError, modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) },
            confirmButton = { OutlinedButton(onClick = onDismissPhoneBindingError) { MyPhonesDialogCloseButtonLabel() } }
        )
    }

    // Set-primary is offered only for a non-primary number with no open request. The selection is
    // cleared before the call, so the dialog closes at once; the empty confirm slot leaves every
    // action in the text.
    selectedActionsPhone.value?.let { phone ->
        AlertDialog(
            onDismissRequest = { selectedActionsPhone.value = null },
            title = { Text(displayPhoneNumber(phone.phoneNumber), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) },
            text = {
                Column {
                    PhoneActionsDialogContent(
                        phone, isPhoneBindingManagementSaving, onConfirmFinalPhoneBinding, selectedActionsPhone, pendingRemoval
                    )()
                    // ProfileViewModel.setPrimaryPhoneBinding: the other signed action on a bound number.
                    if (!phone.isPrimary && phone.pendingActionRequestId == null) {
                        OutlinedButton(
                            onClick = {
                                selectedActionsPhone.value = null
                                viewModel.setPrimaryPhoneBinding(phone.id, phone.phoneNumber)
                            },
                            enabled = !isPhoneBindingManagementSaving,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text("הגדרה כמספר ראשי") }
                    }
                }
            },
            confirmButton = {}
        )
    }

    // Dismissal goes through PendingRemovalDismissClick with the saving flag, and the confirm
    // button is disabled while saving.
    pendingRemoval.value?.let { phone ->
        AlertDialog(
            onDismissRequest = PendingRemovalDismissClick(isPhoneBindingManagementSaving, pendingRemoval),
            title = RemovePhoneDialogTitle,
            text = { Text(displayPhoneNumber(phone.phoneNumber), modifier = Modifier.fillMaxWidth(), textAlign = TextAlign.Right) },
            confirmButton = {
                OutlinedButton(
                    onClick = PhoneRemoveConfirmClick(onRemovePhoneBinding, phone, pendingRemoval),
                    enabled = !isPhoneBindingManagementSaving,
                    content = RemovePhoneButtonLabel
                )
            },
            dismissButton = {
                OutlinedButton(onClick = PhoneRemoveCancelClick(pendingRemoval), content = RemovePhoneCancelButtonLabel)
            }
        )
    }

    // Each transfer-decision dialog gets the saving flag both for dismissal and for its buttons.
    // Its holder is filled from the request card's button.
    pendingTransferApproval.value?.let { request ->
        AlertDialog(
            onDismissRequest = DismissTransferApprovalDialog(isPhoneBindingManagementSaving, pendingTransferApproval),
            text = { PhoneNumberConfirmText(request) },
            confirmButton = {
                TransferApprovalButtons(onApprovePhoneBindingTransferFromSource, request, isPhoneBindingManagementSaving, pendingTransferApproval)()
            }
        )
    }

    pendingTransferRejection.value?.let { request ->
        AlertDialog(
            onDismissRequest = ClearPendingRejectionIfIdle(isPhoneBindingManagementSaving, pendingTransferRejection),
            text = { TransferRejectionMessageText(request) },
            confirmButton = {
                TransferRejectionButtons(onRejectPhoneBindingTransfer, request, isPhoneBindingManagementSaving, pendingTransferRejection)
            }
        )
    }

    // Like the add-phone dialog, the retry dialog receives the verification holders, together with
    // the retry lambda that looks the number up in pendingPhoneBindings.
    pendingDetectedRetry.value?.let { request ->
        AlertDialog(
            onDismissRequest = { pendingDetectedRetry.value = null },
            title = { RetryDetectedPhoneDialogTitle() },
            text = { PhoneBindingMessageText(request) },
            confirmButton = {
                PhoneBindingButtonsContent(
                    phoneBindingFlow,
                    onDismissPhoneBindingError,
                    onDismissPhoneBindingMessage,
                    onRetryCallDetectedPhoneBinding,
                    request,
                    pendingDetectedRetry,
                    verificationBaselineRequestId,
                    phoneVerificationStartedAtMs,
                    phoneVerificationTimedOut,
                    cancelledTimedOutRequestId,
                    phoneVerificationFlowObserved,
                    phoneVerificationResult,
                    phoneVerificationResultMessage,
                    phoneVerificationDialogVisible,
                    detectedFinalAuthErrorMessage
                )
            }
        )
    }

    // The delete confirmation passes the saving flag to both dismissal and buttons, and cancels
    // through cancelPhoneBinding with the request's id.
    pendingDetectedDelete.value?.let { request ->
        AlertDialog(
            onDismissRequest = PendingDeleteDismissAction(isPhoneBindingManagementSaving, pendingDetectedDelete),
            title = { DeletePhoneRequestDialogTitle() },
            text = { DetectedDeleteText(request)() },
            confirmButton = {
                DetectedDeleteButtons(onDeletePhoneBindingRequest, request, isPhoneBindingManagementSaving, pendingDetectedDelete)()
            }
        )
    }

    // The retry-flash dialog gets the live flow for its dismissal, text and buttons. The actual
    // retry is a direct viewModel.retryPhoneBindingFlashCall call.
    if (confirmRetryFlashCall.value) {
        AlertDialog(
            onDismissRequest = RetryFlashDismiss(phoneBindingFlow, confirmRetryFlashCall),
            title = { RetryPhoneBindingFlashCallDialogTitle() },
            text = { RetryFlashText(phoneBindingFlow)() },
            confirmButton = {
                RetryFlashButtons({ viewModel.retryPhoneBindingFlashCall() }, phoneBindingFlow, confirmRetryFlashCall)()
            }
        )
    }

    // Its holders are filled by the unlock path. ClearSourceUnavailableDialogAction gets the flow
    // and all three holders on dismiss.
    if (sourceUnavailablePasswordDialogVisible.value) {
        AlertDialog(
            onDismissRequest = ClearSourceUnavailableDialogAction(
                phoneBindingFlow,
                sourceUnavailablePasswordDialogVisible,
                sourceUnavailablePassword,
                sourceUnavailableRequestId
            ),
            text = { SourcePasswordContent(sourceUnavailablePassword) },
            confirmButton = {
                SourceUnavailableButtonsRow(
                    onContinuePhoneBindingTransferWithoutSourceDevice,
                    phoneBindingFlow,
                    sourceUnavailableRequestId,
                    sourceUnavailablePassword,
                    sourceUnavailablePasswordDialogVisible
                )
            }
        )
    }
}

// The number as Israeli users read it: +9725XXXXXXXX shows as 05XXXXXXXX, anything else as given.
internal fun displayPhoneNumber(phone: String): String {
    // Trimming first lets padded input match. Example: " +972521111111 " trims to "+972521111111",
    // matches +9725 plus eight digits, drops "+972" and becomes "0521111111". "+97221111111", or a
    // number one digit short, comes back only trimmed.
    val trimmed = phone.trim()
    return if (Regex("^\\+9725\\d{8}$").matches(trimmed)) "0" + trimmed.removePrefix("+972") else trimmed
}

/**
 * A null or blank current id never matches, so no device counts as this phone. Both ids are
 * trimmed, so " a1 " equals "a1".
 */
internal fun isCurrentPhysicalDevice(device: MyPhoneDeviceUiModel, currentDeviceId: String?): Boolean =
    !currentDeviceId.isNullOrBlank() && device.id.trim() == currentDeviceId.trim()

/**
 * Plain reads and writes of a MutableState holder; each write recomposes whatever reads that
 * holder.
 */
internal fun isAddPhoneFieldEditable(state: MutableState<Boolean>): Boolean = state.value
internal fun addPhoneDraftValue(state: MutableState<TextFieldValue>): TextFieldValue = state.value
internal fun setAddPhoneDraft(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
internal fun setAddPhoneFieldEditable(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setAddPhoneExistingRequestId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun setAddPhoneDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConfirmCancelOpenRequest(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setConfirmRetryFlashCall(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setDeviceMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setPhoneInput(state: MutableState<String>, value: String) { state.value = value }
internal fun setSelectedActionsPhone(state: MutableState<MyPhoneNumberUiModel?>, value: MyPhoneNumberUiModel?) { state.value = value }
internal fun setSelectedDetectedRequestActions(
    state: MutableState<PhoneBindingPendingUiModel?>,
    value: PhoneBindingPendingUiModel?
) { state.value = value }
internal fun setPendingTransferRejection(state: MutableState<PhoneBindingPendingUiModel?>, value: PhoneBindingPendingUiModel?) { state.value = value }
internal fun setSourceUnavailablePasswordDialogVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setSourceUnavailablePassword(state: MutableState<TextFieldValue>, value: TextFieldValue) { state.value = value }
internal fun setSourceUnavailableRequestId(state: MutableState<String?>, value: String?) { state.value = value }
internal fun getSourceUnavailableRequestId(state: MutableState<String?>): String? = state.value
internal fun getSourceUnavailablePassword(state: MutableState<TextFieldValue>): TextFieldValue = state.value

/**
 * Asks the device owner (biometric, or the lock-screen credential from the prompt's button) before
 * the final confirmation of a number detected in a call; RequestDetectedPhoneFinalApprovalCallback
 * and DetectedDeviceCredentialResultHandler take the outcome.
 */
internal fun requestDetectedPhoneFinalApproval(
    context: Context,
    finalAuthErrorMessage: MutableState<String?>,
    finalCredentialRequestId: MutableState<String?>,
    onConfirmFinalPhoneBinding: (String?) -> Unit,
    deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requestId: String,
) {
    // The request id is stored and the old error cleared before any prompt, so the prompt callback
    // and the lock-screen result handler both find this request.
    finalCredentialRequestId.value = requestId
    finalAuthErrorMessage.value = null
    // A fresh box per attempt, passed by reference to both the button listener and the callback,
    // so a write by one is visible to the other.
    val fallbackRequested = Ref.BooleanRef()
    try {
        // The credential button listener and the authentication callback both run on the main
        // executor, where the state writes and the launcher start happen.
        BiometricPrompt.Builder(context)
            .setTitle("אישור הוספת המספר")
            .setNegativeButton(
                "קוד נעילת המכשיר",
                context.mainExecutor,
                DetectedApprovalCredentialButtonClick(
                    fallbackRequested, requestId, context, deviceCredentialLauncher, finalCredentialRequestId,
                    finalAuthErrorMessage
                )
            )
            .build()
            .authenticate(
                CancellationSignal(),
                context.mainExecutor,
                RequestDetectedPhoneFinalApprovalCallback(
                    onConfirmFinalPhoneBinding, requestId, finalCredentialRequestId, finalAuthErrorMessage,
                    fallbackRequested, context, deviceCredentialLauncher
                )
            )
    } catch (_: Exception) {
        // Any exception while building or starting the prompt goes straight to the lock-screen
        // credential, with the flag set as if its button had been pressed.
        fallbackRequested.element = true
        launchDetectedDeviceCredentialFallback(context, deviceCredentialLauncher, finalCredentialRequestId, finalAuthErrorMessage, requestId)
    }
}

internal fun launchDetectedDeviceCredentialFallback(
    context: Context,
    detectedDeviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    detectedFinalCredentialRequestId: MutableState<String?>,
    detectedFinalAuthErrorMessage: MutableState<String?>,
    cleanRequestId: String,
) {
    // Without a secure lock there is nothing to launch: the request id is dropped, an error
    // message is set and no confirmation is sent.
    val intent = deviceCredentialIntent(context)
    if (intent == null) {
        detectedFinalCredentialRequestId.value = null
        detectedFinalAuthErrorMessage.value = "לא מוגדר בטלפון קוד נעילה מאובטח. המספר לא נוסף"
        return
    }
    // The id is stored again because this path is also entered from the button listener and from
    // the exception path.
    detectedFinalCredentialRequestId.value = cleanRequestId
    detectedDeviceCredentialLauncher.launch(intent)
}

/**
 * Unlock of this phone before the account password of a transfer without the previous phone;
 * RequestLocalDeviceUnlockCallback and DeviceCredentialResultHandler open the password dialog.
 */
internal fun requestLocalDeviceUnlock(
    context: Context,
    localUnlockErrorMessage: MutableState<String?>,
    sourceUnavailableRequestId: MutableState<String?>,
    sourceUnavailablePassword: MutableState<TextFieldValue>,
    sourceUnavailablePasswordDialogVisible: MutableState<Boolean>,
    deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    requestId: String,
) {
    // Stored before the prompt; launchDeviceCredentialFallback relies on it and never sets it
    // itself.
    sourceUnavailableRequestId.value = requestId
    localUnlockErrorMessage.value = null
    val fallbackRequested = Ref.BooleanRef()
    try {
        BiometricPrompt.Builder(context)
            .setTitle("אימות בעל המכשיר")
            .setNegativeButton(
                "קוד נעילת המכשיר",
                context.mainExecutor,
                LocalUnlockCredentialButtonClick(
                    fallbackRequested, context, deviceCredentialLauncher, sourceUnavailableRequestId, localUnlockErrorMessage
                )
            )
            .build()
            .authenticate(
                CancellationSignal(),
                context.mainExecutor,
                RequestLocalDeviceUnlockCallback(
                    sourceUnavailablePassword, sourceUnavailablePasswordDialogVisible, localUnlockErrorMessage,
                    fallbackRequested, sourceUnavailableRequestId, context, deviceCredentialLauncher
                )
            )
    } catch (_: Exception) {
        // Same as the approval path: any prompt failure turns into the lock-screen credential with
        // the flag set.
        fallbackRequested.element = true
        launchDeviceCredentialFallback(context, deviceCredentialLauncher, sourceUnavailableRequestId, localUnlockErrorMessage)
    }
}

internal fun launchDeviceCredentialFallback(
    context: Context,
    deviceCredentialLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    sourceUnavailableRequestId: MutableState<String?>,
    localUnlockErrorMessage: MutableState<String?>,
) {
    // With no secure lock, the request id is cleared and an error is set, and the launcher is not
    // started.
    val intent = deviceCredentialIntent(context)
    if (intent == null) {
        sourceUnavailableRequestId.value = null
        localUnlockErrorMessage.value = "לא מוגדר בטלפון קוד נעילה מאובטח. לא בוצע שינוי בהעברת המספר"
        return
    }
    deviceCredentialLauncher.launch(intent)
}

// The lock-screen credential prompt, or null when the phone has no secure lock.
private fun deviceCredentialIntent(context: Context): Intent? {
    // as? gives null if the service is missing or of another type; the != true test then treats
    // null like an unsecured device.
    val keyguardManager = context.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
    if (keyguardManager?.isDeviceSecure != true) return null
    // Reached only when isDeviceSecure is true. The null description leaves the prompt with only
    // its title.
    @Suppress("DEPRECATION")
    return keyguardManager.createConfirmDeviceCredentialIntent("אימות בעל המכשיר", null)
}

// The biometric prompt's credential button: no late error may act after it, then the fallback runs.
@Suppress("UNCHECKED_CAST")
internal fun onDetectedApprovalCredentialButton(
    flag: Ref.BooleanRef,
    deviceId: String,
    context: Context,
    launcher: ManagedActivityResultLauncher<*, *>,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    dialog: DialogInterface?,
    which: Int,
) {
    // Set before launching, so the flag already reads true if the prompt reports an error
    // afterwards.
    flag.element = true
    // The casts restore the types the listener stores as star projections. Callers must pass the
    // launcher and then the request-id holder before the error holder, as
    // requestDetectedPhoneFinalApproval does.
    launchDetectedDeviceCredentialFallback(
        context,
        launcher as ManagedActivityResultLauncher<Intent, ActivityResult>,
        firstState as MutableState<String?>,
        secondState as MutableState<String?>,
        deviceId
    )
}

/**
 * Mirrors onDetectedApprovalCredentialButton for the transfer unlock: firstState is the
 * source-unavailable request id and secondState the local unlock error, in
 * launchDeviceCredentialFallback's order. No id is rewritten, since requestLocalDeviceUnlock
 * already stored it.
 */
@Suppress("UNCHECKED_CAST")
internal fun onLocalUnlockCredentialButton(
    flag: Ref.BooleanRef,
    context: Context,
    launcher: ManagedActivityResultLauncher<*, *>,
    firstState: MutableState<*>,
    secondState: MutableState<*>,
    dialog: DialogInterface?,
    which: Int,
) {
    flag.element = true
    launchDeviceCredentialFallback(
        context,
        launcher as ManagedActivityResultLauncher<Intent, ActivityResult>,
        firstState as MutableState<String?>,
        secondState as MutableState<String?>
    )
}

// The two actions on a number: remove it, or give the final confirmation its open request waits for.
@Composable
internal fun PhoneActionsDialogTable(
    phone: MyPhoneNumberUiModel,
    enabled: Boolean,
    onRemove: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Either button, both or neither may show; with neither, only the 4 dp spacer remains. A
    // single enabled flag governs both buttons.
    Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        if (phone.pendingActionRequestId != null) {
            OutlinedButton(onClick = onConfirm, enabled = enabled, modifier = Modifier.fillMaxWidth(), content = FinalDeviceConfirmationButtonLabel)
        }
        if (phone.canRemove) {
            OutlinedButton(onClick = onRemove, enabled = enabled, modifier = Modifier.fillMaxWidth(), content = RemovePhoneButtonLabel)
        }
        Spacer(modifier = Modifier.height(4.dp))
    }
}
