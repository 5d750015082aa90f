/*
 * Renders the phone-verification dialog title as bold, centered, full-width text whose wording
 * depends on a three-state result.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign

@Suppress("KotlinSyntheticAccessor")
internal class PhoneVerificationDialogTitle(private val verificationSucceeded: Boolean?) {
    @Composable
    operator fun invoke() {
        // Null means no result yet, true means success and false means failure. The when covers
        // every Boolean? value, so it needs no else branch.
        val titleText = when (verificationSucceeded) {
            null -> "אימות מספר טלפון"
            true -> "מספר הטלפון אומת"
            false -> "אימות מספר הטלפון נכשל"
        }
        Text(
            text = titleText,
            modifier = Modifier.fillMaxWidth(),
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
        )
    }
}
