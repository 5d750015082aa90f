/*
 * Text-change callback that writes each edited name into the fixed name state unchanged.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SetFixedNameListener(
    private val fixedNameState: MutableState<String>
) : (String) -> Unit {
    override fun invoke(text: String) {
        setFixedName(fixedNameState, text)
    }
}
