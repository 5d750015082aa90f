/*
 * Switches the shared login method to biometric and clears phone-verification text and the error,
 * but only while nothing is loading and biometrics are allowed. Unlike BiometricLoginClickAction,
 * it starts no prompt.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SwitchToBiometricAction(
    private val isLoading: MutableState<Boolean>,
    private val biometricLoginAllowed: MutableState<Boolean>,
    private val loginMethod: MutableState<LoginMethod>,
    private val phoneLoginVerificationMessage: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!isLoading.value && biometricLoginAllowed.value) {
            loginMethod.value = LoginMethod.BIOMETRIC
            phoneLoginVerificationMessage.value = ""
            errorMessage.value = null
        }
    }
}
