package com.solrodor.deepfakeapp.profile

import java.util.Locale

/**
 * The phone-binding request on screen (add or transfer of a number to this device): its server
 * fields, what it allows next, and the progress flags and texts shown for it.
 */
data class PhoneBindingFlowUiState(
    val requestId: String? = null,
    val actionType: String? = null,
    val requestSource: String? = null,
    val deviceId: String? = null,
    val phoneNumber: String = "",
    val status: String? = null,
    val nextStep: String? = null,
    val nextAction: String? = null,
    val targetDeviceDescription: String? = null,
    val sourceBindingId: String? = null,
    val sourceDeviceId: String? = null,
    val sourceDeviceDescription: String? = null,
    val sourceDeviceApprovedAt: String? = null,
    val sourceDeviceUnavailable: Boolean = false,
    val accountReauthenticatedAt: String? = null,
    val phoneVerificationRequestId: String? = null,
    val gatewayPhoneNumber: String? = null,
    val flashCallNonce: String? = null,
    val flashCallExpiresAt: String? = null,
    val sourceDeviceApprovalSignaturePayload: String? = null,
    val sourceDeviceRejectionSignaturePayload: String? = null,
    val finalSignaturePayload: String? = null,
    val otpDevOnly: String? = null,
    val phoneVerified: Boolean = false,
    val origin: String? = null,
    val canConfirmPhoneBindingDevice: Boolean = false,
    val canContinueAfterPhoneVerification: Boolean = false,
    val canSimulateFlashCall: Boolean = false,
    val canRetryFlashCall: Boolean = false,
    val canResendEmail: Boolean = false,
    val canRefreshSourceDeviceApprovalChallenge: Boolean = false,
    val canUseSourceDeviceUnavailable: Boolean = false,
    val canRefreshFinalChallenge: Boolean = false,
    val canCancel: Boolean = false,
    val flashCallRetryInProgress: Boolean = false,
    val cancelInProgress: Boolean = false,
    val isBusy: Boolean = false,
    val isPollingStatus: Boolean = false,
    val isActionInProgress: Boolean = false,
    val isActionRequired: Boolean = false,
    val isConfirmingDevice: Boolean = false,
    val isConfirmingFinalDevice: Boolean = false,
    val isCancelling: Boolean = false,
    val isSubmitting: Boolean = false,
    val isCompleted: Boolean = false,
    val isTransferPending: Boolean = false,
    val waitingTransfer: Boolean = false,
    val isTransferSourceUnavailableContinuationAvailable: Boolean = false,
    val isSourceDeviceUnavailableMode: Boolean = false,
    val isRequestResumeAvailable: Boolean = false,
    val showFlashCallInstructions: Boolean = false,
    val showVerificationView: Boolean = false,
    val showFinalDeviceView: Boolean = false,
    val showNextStepView: Boolean = false,
    val message: String? = null,
    val errorMessage: String? = null
) {
    // Same rule as PhoneBindingPendingUiModel.isTransfer.
    fun isTransfer(): Boolean = actionType.orEmpty().uppercase(Locale.US) == "TRANSFER"
}
