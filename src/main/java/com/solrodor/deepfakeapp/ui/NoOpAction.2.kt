package com.solrodor.deepfakeapp.ui

/**
 * Shared action that does nothing, used where a callback is required.
 */
private object NoOpAction : () -> Unit {
    override fun invoke() {}
}
