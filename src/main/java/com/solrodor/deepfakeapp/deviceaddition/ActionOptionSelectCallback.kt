package com.solrodor.deepfakeapp.deviceaddition

import com.solrodor.deepfakeapp.network.DeviceActionOptionDto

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
