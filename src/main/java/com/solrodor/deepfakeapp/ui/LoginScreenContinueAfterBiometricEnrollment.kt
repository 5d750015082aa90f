/*
 * Wraps a continuation so that, when invoked, it records the activation notice as shown for this
 * email, then runs it.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import com.solrodor.deepfakeapp.security.BiometricLoginManager

internal class LoginScreenContinueAfterBiometricEnrollment(
    private val context: Context,
    private val cleanEmail: String,
    private val continuation: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        BiometricLoginManager.markActivationNoticeShown(
            context = context,
            email = cleanEmail
        )
        // Runs only after the notice has been recorded.
        continuation()
    }
}
