/*
 * Text-change callback that stores each typed name in the fixed-name state exactly as entered.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class FixedNameChangeAction(
    private val fixedName: MutableState<String>
) : (String) -> Unit {
    override fun invoke(it: String) {
        setFixedName(fixedName, it)
    }
}
