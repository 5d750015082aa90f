package com.solrodor.deepfakeapp.deviceaddition

/**
 * A callback that accepts a String and discards it, doing nothing.
 */
internal object DeviceAdditionScreenNoOpString : (String) -> Unit {
    override fun invoke(ignored: String) = Unit
}
