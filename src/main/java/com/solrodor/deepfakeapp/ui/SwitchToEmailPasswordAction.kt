/*
 * Switches the login method to email/password and clears phone-verification text and the error.
 * Only the loading flag guards it, so it works even when the other methods are disallowed.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SwitchToEmailPasswordAction(
    private val isLoading: MutableState<Boolean>,
    private val loginMethod: MutableState<LoginMethod>,
    private val phoneLoginVerificationMessage: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        if (!isLoading.value) {
            loginMethod.value = LoginMethod.EMAIL_PASSWORD
            phoneLoginVerificationMessage.value = ""
            errorMessage.value = null
        }
    }
}
