package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Adapts a MutableState into a (Boolean) -> Unit callback; every call sets the state.
 */
internal class VerificationRequiredUpdater(private val verificationRequired: MutableState<Boolean>) :
    (Boolean) -> Unit {
    override fun invoke(value: Boolean) { verificationRequired.value = value }
}
