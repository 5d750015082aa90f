/*
 * Runs a fresh enrollment verification for a phone number fixed when the action is built, as a
 * no-argument callback. On invoke it first clears the confirm-phone state, then passes its
 * captured states, services and callbacks unchanged to the Context extension
 * startFreshEnrollmentVerification. The error, status, pending and progress states are shared with
 * the caller, so the caller sees any update to them. The number to verify comes from
 * requestedPhone, not from phoneInput.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.WhatsAppAccountCrypto
import com.solrodor.deepfakeapp.network.ApiService
import kotlinx.coroutines.CoroutineScope

internal class StartEnrollmentAction(
    private val requestedPhone: String,
    private val enrollmentConfirmPhone: MutableState<String?>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val errorMessage: MutableState<String>,
    private val enrollmentTimeoutPending: MutableState<PendingWhatsAppEnrollment?>,
    private val onBack: () -> Unit,
    private val retryableEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    private val pendingEnrollment: MutableState<PendingWhatsAppEnrollment?>,
    private val pendingStatus: MutableState<String?>,
    private val api: ApiService,
    private val onVerificationSuccess: () -> Unit,
    private val successMessage: MutableState<String>,
    private val crypto: WhatsAppAccountCrypto,
    private val startingEnrollment: MutableState<Boolean>,
    private val phoneInput: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Clearing this before the call dismisses the confirmation step before verification
        // begins.
        enrollmentConfirmPhone.value = null
        context.startFreshEnrollmentVerification(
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
            phoneNumber = requestedPhone,
        )
    }
}
