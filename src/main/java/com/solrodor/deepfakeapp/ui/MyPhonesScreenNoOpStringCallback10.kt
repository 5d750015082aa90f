/*
 * String callback that ignores its argument, used where a handler must be supplied.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpStringCallback10 : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
