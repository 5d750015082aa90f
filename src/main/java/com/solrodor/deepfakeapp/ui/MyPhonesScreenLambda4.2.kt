/*
 * A no-argument callback whose invoke body is empty, so calling it does nothing.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenLambda4 : () -> Unit {
    override fun invoke() { }
}
