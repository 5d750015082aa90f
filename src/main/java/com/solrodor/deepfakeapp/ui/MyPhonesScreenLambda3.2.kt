/*
 * Provides a no-argument callback that does nothing when it is invoked.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenLambda3NoOp : () -> Unit {
    override fun invoke() { }
}
