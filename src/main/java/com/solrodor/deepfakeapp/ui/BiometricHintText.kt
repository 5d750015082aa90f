/*
 * Shows a full-width hint in the primary color with one of two Hebrew messages, picked by the
 * biometric flag and aligned right to suit right-to-left text.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

@Composable
private fun BiometricHintText(biometricLoginAllowed: MutableState<Boolean>) {
    // Reading biometricLoginAllowed.value here makes Compose recompose this Text whenever the flag
    // changes.
    Text(
        text = if (biometricLoginAllowed.value) {
            "קישור האבטחה דורש אימות משתמש. ניתן להמשיך באמצעות זיהוי ביומטרי או באמצעות כתובת המייל והסיסמה של החשבון."
        } else {
            "קישור האבטחה דורש התחברות באמצעות כתובת המייל והסיסמה של החשבון."
        },
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.primary,
        textAlign = TextAlign.Right
    )
}
