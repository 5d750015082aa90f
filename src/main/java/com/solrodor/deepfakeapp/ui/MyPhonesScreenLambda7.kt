/*
 * A callback that takes a String id and ignores it entirely.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenLambda7 : (String) -> Unit {
    override fun invoke(id: String) { }
}
