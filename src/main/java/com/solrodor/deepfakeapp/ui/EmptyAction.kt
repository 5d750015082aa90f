package com.solrodor.deepfakeapp.ui

/**
 * A callback that does nothing, for places that require a () -> Unit.
 */
private object EmptyAction : () -> Unit {
    override fun invoke() {
    }
}
