/*
 * Callback taking a nullable string that ignores its argument, null included.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpStringCallback14 : (String?) -> Unit {
    override fun invoke(value: String?) = Unit
}
