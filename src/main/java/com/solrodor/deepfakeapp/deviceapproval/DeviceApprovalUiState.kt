package com.solrodor.deepfakeapp.deviceapproval

import com.solrodor.deepfakeapp.network.PendingDeviceApprovalDto

/**
 * State of the approval screen on a trusted phone: the pending requests of the account, the
 * request verified by its pairing code, the lock-screen confirmation awaited and the last result.
 */
data class DeviceApprovalUiState(
    val pendingRequests: List<PendingDeviceApprovalDto> = emptyList(),
    val pairingCodeLength: Int = 0,
    val isRefreshing: Boolean = false,
    val isVerifyingPairingCode: Boolean = false,
    val isSubmittingDecision: Boolean = false,
    val details: DeviceApprovalVerifiedDetails? = null,
    val authenticationRequest: DeviceApprovalAuthenticationRequest? = null,
    val result: DeviceApprovalDecisionResult? = null,
    val errorMessage: String? = null,
)

/** One lock-screen confirmation the screen launches once, told apart by its id. */
data class DeviceApprovalAuthenticationRequest(
    val authenticationRequestId: String,
    val title: CharSequence?,
    val subtitle: CharSequence?,
)

data class DeviceApprovalDecisionResult(
    val message: String,
)
