package com.solrodor.deepfakeapp.ui

// A device of the account with the numbers bound to it, as the my-phones screen shows it.
data class MyPhoneDeviceUiModel(
    val id: String,
    val androidId: String? = null,
    val model: String,
    val description: String? = null,
    val status: String? = null,
    val statusReason: String? = null,
    val phoneNumbers: List<MyPhoneNumberUiModel> = emptyList()
)
