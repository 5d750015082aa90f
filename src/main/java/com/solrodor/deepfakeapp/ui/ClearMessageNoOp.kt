/*
 * Supplies a no-argument callback whose invocation has no effect.
 */
package com.solrodor.deepfakeapp.ui

private object ClearMessageNoOp : () -> Unit {
    override fun invoke() = Unit
}
