/*
 * Callable used after an enrollment has timed out: it clears the timeout state and starts a new
 * verification for the same phone number by delegating to startFreshEnrollmentVerification. Every
 * piece of shared Compose state, the API service, the crypto helper and the callbacks are captured
 * at construction. They are passed through unchanged, so the restart acts on the same screen state
 * as the attempt that timed out.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context

import androidx.compose.runtime.MutableState

import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.network.ApiService

import kotlinx.coroutines.CoroutineScope

class RestartEnrollmentAfterTimeout(
    private val timedOutPending: PendingWhatsAppEnrollment,
    private val enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val onBack: () -> Unit,
    private val retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    private val pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    private val pendingStatus: MutableState<String>,
    private val api: ApiService,
    private val onVerificationSuccess: () -> Unit,
    private val successMessage: MutableState<String>,
    private val crypto: WhatsAppAccountCrypto,
    private val startingEnrollment: MutableState<Boolean>,
    private val phoneInput: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The timeout is cleared before the new attempt starts, and the same state object is then
        // handed to startFreshEnrollmentVerification below.
        enrollmentTimeoutPending.value = null
        // requestedPhone is taken from the timed-out enrollment rather than from phoneInput, so
        // the retry targets the number that was originally being verified even if the input field
        // has changed since.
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
            requestedPhone = timedOutPending.phone
        )
    }
}
