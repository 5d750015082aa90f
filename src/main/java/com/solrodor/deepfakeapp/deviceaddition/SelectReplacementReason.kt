/*
 * When run, passes only the chosen option's code, not the whole option object, to the selection
 * callback.
 */
package com.solrodor.deepfakeapp.deviceaddition

import com.solrodor.deepfakeapp.network.DeviceReplacementReasonOptionDto

internal class SelectReplacementReason(
    private val onSelectReplacementReason: (String) -> Unit,
    private val reason: DeviceReplacementReasonOptionDto,
) : () -> Unit {
    override fun invoke() {
        onSelectReplacementReason(reason.code)
    }
}
