package com.solrodor.deepfakeapp.ui

/**
 * Callback that does nothing, for places that need a click handler but have no action.
 */
private object NoOpAction : Function0<Unit> {
    override fun invoke(): Unit = Unit
}
