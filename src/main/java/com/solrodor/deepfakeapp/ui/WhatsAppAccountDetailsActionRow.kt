/*
 * Draws a centered row of two buttons for the enrollment-timeout state: a back button and a retry
 * button. Both first set enrollmentTimeoutPending to null and then act. Back calls onBack, while
 * retry launches startVerificationFlow in the given coroutine scope for the timed-out phone. The
 * many MutableState parameters are only passed through, so the verification flow can write its
 * progress, errors, success text and pending enrollment into state the caller owns.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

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
import com.solrodor.deepfakeapp.network.ApiService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun WhatsAppAccountDetailsActionRow(
    onBack: () -> Unit,
    enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    timedOutPending: PendingWhatsAppEnrollment,
    context: Context,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingStatus: MutableState<String>,
    api: ApiService,
    onVerificationSuccess: () -> Unit,
    successMessage: MutableState<String>,
    crypto: WhatsAppAccountCrypto,
    startingEnrollment: MutableState<Boolean>,
    phoneInput: MutableState<String>,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The click lambda is remembered with onBack as its key, so recompositions reuse it, and
        // it is rebuilt only when a different onBack is passed.
        OutlinedButton(
            onClick = remember(onBack) {
                {
                    enrollmentTimeoutPending.value = null
                    onBack()
                }
            },
        ) {
            Text("חזרה")
        }
        Spacer(modifier = Modifier.width(10.dp))
        // The timeout state is cleared on the click itself, before the coroutine starts, so it
        // stays cleared even if the flow suspends or fails.
        Button(
            onClick = {
                enrollmentTimeoutPending.value = null
                scope.launch {
                    // The phone comes from timedOutPending, not from phoneInput, so the retry
                    // targets the enrollment that timed out.
                    startVerificationFlow(
                        phone = timedOutPending.phone,
                        appended = true,
                        api = api,
                        crypto = crypto,
                        context = context,
                        scope = scope,
                        startingEnrollment = startingEnrollment,
                        phoneInput = phoneInput,
                        errorMessage = errorMessage,
                        retryableEnrollment = retryableEnrollment,
                        pendingEnrollment = pendingEnrollment,
                        pendingStatus = pendingStatus,
                        onVerificationSuccess = onVerificationSuccess,
                        successMessage = successMessage,
                    )
                }
            },
        ) {
            Text("נסה שוב")
        }
    }
}
