/*
 * Holds the whole state of a device addition or replacement workflow as one immutable value: the
 * chosen action and stage, replacement choices, approving devices, request identifiers, phone
 * verification and pairing details, security wait timing, busy and polling flags, messages and
 * dialog visibility. Every property is a val, so a change means building a new instance, normally
 * through the generated copy, which carries over any field not named. Every property has a
 * default, so the no-argument constructor gives the starting state: the action selection stage,
 * workflow type "ADDITION", no replacement step, empty lists and strings, false flags and null for
 * anything not yet known.
 */
package com.solrodor.deepfakeapp.deviceaddition

import com.solrodor.deepfakeapp.network.DeviceAdditionApprovingDeviceDto
import com.solrodor.deepfakeapp.network.DeviceReplacementDeviceDto
import com.solrodor.deepfakeapp.network.DeviceReplacementReasonOptionDto

/**
 * The two availability answers are nullable Booleans, so null stays distinct from an explicit
 * false. Times such as requestExpiresAt, flashCallExpiresAt and securityWaitUntil are plain
 * strings that this class never parses or checks. selectedSourceDeviceId and selectedSourceDevice
 * are separate fields, and nothing here keeps them in agreement.
 */
data class DeviceAdditionUiState(
    val entryContext: DeviceAdditionEntryContext? = null,
    val stage: DeviceAdditionStage = DeviceAdditionStage.ACTION_SELECTION,
    val selectedAction: String? = null,
    val workflowType: String = "ADDITION",
    val additionalExistingDeviceAvailable: Boolean? = null,
    val replacementStep: DeviceReplacementStep = DeviceReplacementStep.NONE,
    val replacementDevices: List<DeviceReplacementDeviceDto> = emptyList(),
    val availableReplacementReasons: List<DeviceReplacementReasonOptionDto> = emptyList(),
    val unavailableReplacementReasons: List<DeviceReplacementReasonOptionDto> = emptyList(),
    val selectedSourceDeviceId: String? = null,
    val selectedSourceDevice: DeviceReplacementDeviceDto? = null,
    val oldDeviceAvailable: Boolean? = null,
    val replacementReason: String? = null,
    val replacementReasonDetails: String = "",
    val deviceDescription: String = "",
    val phoneNumber: String = "",
    val approvingDevices: List<DeviceAdditionApprovingDeviceDto> = emptyList(),
    val selectedApprovingDeviceId: String? = null,
    val approvingDeviceSelectionRequired: Boolean = false,
    val requestId: String? = null,
    val requestToken: String? = null,
    val deviceId: String? = null,
    val status: String? = null,
    val nextStep: String? = null,
    val requestExpiresAt: String? = null,
    val phoneVerificationRequestId: String? = null,
    val gatewayPhoneNumber: String? = null,
    val flashCallNonce: String? = null,
    val flashCallExpiresAt: String? = null,
    val canRetryFlashCall: Boolean = false,
    val canRetryExistingDeviceApproval: Boolean = false,
    val canResendEmail: Boolean = false,
    val canCancel: Boolean = false,
    val canChangeRoute: Boolean = false,
    val changeRouteEndpoint: String? = null,
    val routeConfirmation: String? = null,
    val routeSummary: String? = null,
    val userInstruction: String? = null,
    val approvalInstruction: String? = null,
    val suggestedAction: String? = null,
    val pairingRequired: Boolean = false,
    val pairingCode: String? = null,
    val pairingUri: String? = null,
    val pairingCodeLength: Int? = null,
    val emailConfirmationRequired: Boolean = false,
    val securityWaitRequired: Boolean = false,
    val securityWaitCompleted: Boolean = false,
    val securityWaitUntil: String? = null,
    val securityWaitRemainingSeconds: Long = 0L,
    val isBusy: Boolean = false,
    val isPolling: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null,
    val unsupportedActionMessage: String? = null,
    val phoneVerifiedDialogVisible: Boolean = false,
    val completionDialogVisible: Boolean = false,
    val completion: DeviceAdditionCompletion? = null,
    val finalizationPermissionGateRequired: Boolean = false,
    val restoredPendingRequest: Boolean = false,
)
