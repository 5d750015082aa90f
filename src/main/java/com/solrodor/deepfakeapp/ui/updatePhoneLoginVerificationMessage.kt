package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

/**
 * Shows the verification message for the phone number being verified for login.
 */
internal suspend fun updatePhoneLoginVerificationMessage(
    verifiedPhoneNumber: String,
    phoneLoginVerificationMessage: MutableState<String>
) {
    // The shown text is always rebuilt from the number passed in, so it reflects the number
    // currently being verified.
    setPhoneLoginVerificationMessage(
        phoneLoginVerificationMessage,
        buildLoginPhoneVerificationMessage(verifiedPhoneNumber)
    )
}
