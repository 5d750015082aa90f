package com.solrodor.deepfakeapp.deviceaddition

/**
 * A shared action that does nothing when run, for slots needing a no-argument callback.
 */
internal object DeviceAdditionScreenEmptyAction11 : () -> Unit {
    override fun invoke() = Unit
}
