/*
 * File-private singleton (String) -> Unit whose invoke discards the value.
 */
package com.solrodor.deepfakeapp.deviceaddition

private object NoOpStringCallbackB : (String) -> Unit {
    override fun invoke(value: String) {}
}
