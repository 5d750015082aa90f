/*
 * Zero-argument action whose invoke does nothing and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
