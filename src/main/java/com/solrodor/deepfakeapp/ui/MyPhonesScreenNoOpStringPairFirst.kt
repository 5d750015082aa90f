/*
 * Two-string callback that ignores both arguments and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpStringPairFirst : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) = Unit
}
