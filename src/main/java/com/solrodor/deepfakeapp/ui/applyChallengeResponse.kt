/*
 * Moves the biometric login state into its failure display after a challenge attempt. It sets a
 * fixed title and shows the server's message, or a fixed fallback when the body or its message is
 * null, then clears loading.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import com.solrodor.deepfakeapp.network.BiometricChallengeResponse

internal suspend fun applyChallengeResponse(
    challengeBody: BiometricChallengeResponse?,
    dialogTitle: MutableState<String>,
    errorMessage: MutableState<String?>,
    isLoading: MutableState<Boolean>
) {
    dialogTitle.value = "כניסה ביומטרית"
    errorMessage.value =
        challengeBody?.message ?: "כניסה ביומטרית אינה זמינה במכשיר זה"
    isLoading.value = false
}
