package com.solrodor.deepfakeapp.deviceaddition

/**
 * A callback that accepts a Boolean and discards it, doing nothing.
 */
internal object DeviceAdditionScreenIgnoredBoolean : (Boolean) -> Unit {
    override fun invoke(ignored: Boolean) = Unit
}
