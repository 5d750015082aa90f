/*
 * Marks registration phone verification as running and sets its status text from the number in the
 * start result; isSaving is left untouched.
 */
package com.solrodor.deepfakeapp.ui

import kotlinx.coroutines.CoroutineScope

// Registration step: marks phone verification as in progress and shows the verification message.
internal class RegisterNewUserPhoneStarted(
    private val phoneVerificationStart: RegistrationPhoneVerificationStartResult,
    private val phoneVerificationInProgress: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneVerificationMessage: androidx.compose.runtime.MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        phoneVerificationInProgress.value = true
        // Reuses the login message builder and passes it only the phone number.
        phoneVerificationMessage.value = buildLoginPhoneVerificationMessage(
            phoneVerificationStart.phoneNumber
        )
    }
}
