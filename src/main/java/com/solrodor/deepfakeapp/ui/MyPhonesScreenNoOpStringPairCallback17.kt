/*
 * Two-string callback that ignores both arguments, used where a handler must be supplied.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpStringPairCallback17 : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = Unit
}
