/*
 * Composable that shows a single centered button which starts WhatsApp account verification for
 * requestedPhone. It holds no state of its own. The MutableState holders, API service, crypto
 * helper and callbacks it passes to startFreshEnrollmentVerification are forwarded exactly as
 * received. RestartEnrollmentAfterTimeout calls that same function with the same set of arguments,
 * so a first attempt and a retry after timeout share one code path and one set of screen state.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.network.ApiService

import kotlinx.coroutines.CoroutineScope

@Composable
fun WhatsAppAccountEnrollmentActions(
    requestedPhone: String,
    enrollmentConfirmPhone: MutableState<String>,
    context: Context,
    scope: CoroutineScope,
    errorMessage: MutableState<String>,
    enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    onBack: () -> Unit,
    retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    pendingStatus: MutableState<String>,
    api: ApiService,
    onVerificationSuccess: () -> Unit,
    successMessage: MutableState<String>,
    crypto: WhatsAppAccountCrypto,
    startingEnrollment: MutableState<Boolean>,
    phoneInput: MutableState<String>
) {
// The row fills the width and centers its contents, which keeps the lone button horizontally
// centered at any screen width.
Row(
    modifier = Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.Center,
    verticalAlignment = Alignment.Top
) {
    // The label is Hebrew for sending to WhatsApp. Each click calls the shared starter with
    // requestedPhone as supplied by the caller, while phoneInput is passed alongside as a state
    // holder rather than as the number to verify.
    Button(
        onClick = {
            startFreshEnrollmentVerification(
                context = context,
                scope = scope,
                errorMessage = errorMessage,
                enrollmentTimeoutPending = enrollmentTimeoutPending,
                onBack = onBack,
                retryableEnrollment = retryableEnrollment,
                pendingEnrollment = pendingEnrollment,
                pendingStatus = pendingStatus,
                api = api,
                onVerificationSuccess = onVerificationSuccess,
                successMessage = successMessage,
                crypto = crypto,
                startingEnrollment = startingEnrollment,
                phoneInput = phoneInput,
                requestedPhone = requestedPhone
            )
        }
    ) { Text("שלח לוואטסאפ") }
}
}
