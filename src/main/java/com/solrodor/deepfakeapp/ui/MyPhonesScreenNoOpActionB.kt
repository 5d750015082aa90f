/*
 * Second zero-argument action that does nothing and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpActionB : () -> Unit {
    override fun invoke() = Unit
}
