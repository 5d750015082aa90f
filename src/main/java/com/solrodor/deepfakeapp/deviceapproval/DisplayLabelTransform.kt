package com.solrodor.deepfakeapp.deviceapproval

import com.solrodor.deepfakeapp.network.DeviceApprovalTransferredPhoneDto

/**
 * Function object mapping each transferred phone to its display label.
 */
private object DisplayLabelTransform : (DeviceApprovalTransferredPhoneDto) -> CharSequence {
    override fun invoke(phone: DeviceApprovalTransferredPhoneDto): CharSequence =
        phone.displayLabel()
}
