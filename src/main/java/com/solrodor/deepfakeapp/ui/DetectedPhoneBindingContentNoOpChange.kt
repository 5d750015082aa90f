/*
 * Change callback that ignores every string it receives, for text fields that must not change.
 */
package com.solrodor.deepfakeapp.ui

internal object DetectedPhoneBindingContentNoOpChange : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
