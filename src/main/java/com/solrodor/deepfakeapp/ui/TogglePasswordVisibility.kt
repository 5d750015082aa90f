/*
 * Flips the shared password-visibility flag on each call, so two calls restore the starting state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class TogglePasswordVisibility(
    private val passwordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        passwordVisible.value = !passwordVisible.value
    }
}
