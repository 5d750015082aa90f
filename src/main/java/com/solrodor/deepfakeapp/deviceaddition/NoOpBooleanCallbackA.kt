/*
 * File-private singleton function taking a Boolean; invoking it does nothing.
 */
package com.solrodor.deepfakeapp.deviceaddition

private object NoOpBooleanCallbackA : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {}
}
