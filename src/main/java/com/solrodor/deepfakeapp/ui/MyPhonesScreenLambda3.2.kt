package com.solrodor.deepfakeapp.ui

/**
 * A callback with no effect, passed where an action is required.
 */
internal object MyPhonesScreenLambda3 : () -> Unit {
    override fun invoke() { }
}
