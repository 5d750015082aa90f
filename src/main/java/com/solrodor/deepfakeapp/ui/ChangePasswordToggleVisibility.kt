/*
 * Flips the new-password visibility flag by reading it and writing back its negation, so false
 * becomes true.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal class ChangePasswordToggleVisibility(
    private val newPasswordVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() = writeNewPasswordVisible(newPasswordVisible, !readNewPasswordVisible(newPasswordVisible))
}
