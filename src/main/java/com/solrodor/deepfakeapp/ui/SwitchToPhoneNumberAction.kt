/*
 * Switches the login method to phone number and clears phone-verification text and the error, but
 * only if all three guards pass.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class SwitchToPhoneNumberAction(
    private val phoneLoginAllowed: Boolean,
    private val isLoading: MutableState<Boolean>,
    private val pendingUnknownDeviceIncidentToken: MutableState<String?>,
    private val loginMethod: MutableState<LoginMethod>,
    private val phoneLoginVerificationMessage: MutableState<String>,
    private val errorMessage: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // A null, empty or whitespace-only token all count as no pending unknown-device incident.
        // phoneLoginAllowed is a plain Boolean fixed at construction, unlike the observed states.
        if (!isLoading.value && phoneLoginAllowed && pendingUnknownDeviceIncidentToken.value.isNullOrBlank()) {
            loginMethod.value = LoginMethod.PHONE_NUMBER
            phoneLoginVerificationMessage.value = ""
            errorMessage.value = null
        }
    }
}
