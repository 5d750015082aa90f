/*
 * Lays out the add dialog's centered button row, with a cancel button and a confirm button
 * separated by 10 dp. Cancel runs HideAddDialogAndBack, and confirm runs ConfirmEnrollmentAction
 * over the shared phone, eligibility, error and dialog states. Both buttons are disabled while
 * startingEnrollment is true.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto

@Composable
internal fun WhatsAppAccountDetailsPreviewRowContent(
    onBack: () -> Unit,
    showAddDialog: MutableState<Boolean>,
    startingEnrollment: MutableState<Boolean>,
    crypto: WhatsAppAccountCrypto,
    phoneInput: MutableState<String>,
    eligibleWhatsAppPhones: MutableState<List<String>>,
    reopenAddDialogAfterError: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    enrollmentConfirmPhone: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The handler is rebuilt only when onBack changes, because showAddDialog is not a key and
        // the first state object stays captured.
        val hideAndBack = remember(onBack) { HideAddDialogAndBack(onBack, showAddDialog) }
        OutlinedButton(onClick = hideAndBack, enabled = !isStartingEnrollment(startingEnrollment)) {
            Text("ביטול")
        }
        Spacer(Modifier.width(10.dp))
        // Built once with no keys, capturing the row scope, crypto and the first state objects.
        // Later arguments are ignored, but state values are still read when the button is clicked.
        val confirm = remember {
            ConfirmEnrollmentAction(this, crypto, phoneInput, eligibleWhatsAppPhones, reopenAddDialogAfterError, showAddDialog, errorMessage, enrollmentConfirmPhone)
        }
        Button(
            onClick = confirm,
            enabled = getPhoneInput(phoneInput).isNotBlank() && !isStartingEnrollment(startingEnrollment)
        ) {
            StartEnrollmentLabel(startingEnrollment)
        }
    }
}
