/*
 * Marks phone verification as running. It sets the progress message from the phone field's text,
 * trimmed of surrounding whitespace before buildLoginPhoneVerificationMessage receives it.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal fun showPhoneVerificationProgress(
    phoneVerificationInProgress: MutableState<Boolean>,
    phoneFieldValue: MutableState<TextFieldValue>,
    phoneVerificationMessage: MutableState<String>
) {
    phoneVerificationInProgress.value = true
    phoneVerificationMessage.value = buildLoginPhoneVerificationMessage(phoneFieldValue.value.text.trim())
}
