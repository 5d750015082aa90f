package com.solrodor.deepfakeapp.ui

// A number bound to a device; pendingActionRequestId is the open request that still waits for
// its final confirmation on this number, if any.
data class MyPhoneNumberUiModel(
    val id: String,
    val phoneNumber: String,
    val isPrimary: Boolean,
    val status: String,
    val canRemove: Boolean,
    val actionRequired: Boolean,
    val pendingActionRequestId: String? = null
)
