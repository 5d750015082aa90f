/*
 * A singleton (String) -> Unit that accepts any string and ignores it.
 */
package com.solrodor.deepfakeapp.ui

object LoginScreenStringIgnorer : (String) -> Unit {
    override fun invoke(value: String) {
    }
}
