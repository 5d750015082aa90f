/*
 * Request body whose only field is an email address string.
 */
package com.solrodor.deepfakeapp.network

data class BiometricChallengeRequest(
    val email: String
)
