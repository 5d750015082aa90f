package com.solrodor.deepfakeapp

/** A registration waiting to be resumed once its phone number is verified. */
data class PendingRegistrationContinuation(
    val phoneNumber: String,
    val requestId: String,
    val deviceId: String = "",
)
