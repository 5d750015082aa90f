/*
 * Another two-string callback that discards both arguments, doing nothing.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpStringPairSecond : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = Unit
}
