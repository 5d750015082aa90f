/*
 * File-private singleton no-argument callback whose invoke body is empty.
 */
package com.solrodor.deepfakeapp.deviceaddition

private object NoOpUnitCallbackC : () -> Unit {
    override fun invoke() {}
}
