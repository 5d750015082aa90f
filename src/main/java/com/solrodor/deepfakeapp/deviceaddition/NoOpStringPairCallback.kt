/*
 * File-private singleton taking two Strings; invoke ignores both and returns.
 */
package com.solrodor.deepfakeapp.deviceaddition

private object NoOpStringPairCallback : (String, String) -> Unit {
    override fun invoke(first: String, second: String) {}
}
