/*
 * Click handler for a biometric login button that takes no arguments. When it runs, it switches
 * the shared login method to biometric, clears stale phone-verification text and the error, and
 * then passes its captured states to startBiometricLogin. Every field refers to a state object
 * owned by the caller, so its writes land in the screen's own state.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import android.util.Log

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

private class BiometricLoginClickAction(
    private val isLoading: MutableState<Boolean>,
    private val biometricLoginAllowed: MutableState<Boolean>,
    private val loginMethod: MutableState<LoginMethod>,
    private val phoneLoginVerificationMessage: MutableState<String>,
    private val errorMessage: MutableState<String?>,
    private val biometricActivity: FragmentActivity,
    private val context: Context,
    private val dialogTitle: MutableState<String>,
    private val onLoginSuccess: () -> Unit,
    private val rememberMe: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // A click while a request is loading, or while biometrics are disallowed, does nothing at
        // all, not even the log line.
        if (!isLoading.value && biometricLoginAllowed.value) {
            loginMethod.value = LoginMethod.BIOMETRIC
            phoneLoginVerificationMessage.value = ""
            errorMessage.value = null
            Log.d("BIOMETRIC_LOGIN", "Direct biometric login button clicked")
            startBiometricLogin(
                biometricActivity,
                context,
                dialogTitle,
                errorMessage,
                isLoading,
                onLoginSuccess,
                rememberMe
            )
        }
    }
}
