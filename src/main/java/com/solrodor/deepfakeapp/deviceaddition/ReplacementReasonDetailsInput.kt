/*
 * Stores typed reason details in shared state, but ignores any edit over 500 characters; for
 * example, a 501-character paste keeps the old text.
 */
package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.runtime.MutableState

internal class ReplacementReasonDetailsInput(
    private val replacementReasonDetails: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        if (value.length <= 500) {
            replacementReasonDetails.value = value
        }
    }
}
