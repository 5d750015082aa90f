package com.solrodor.deepfakeapp.ui

/**
 * The tapped number is ignored; every tap triggers the same full status refresh.
 */
private class RefreshPhoneBindingStatusAction(
    private val onRefreshPhoneBindingStatus: () -> Unit,
) : (MyPhoneNumberUiModel) -> Unit {
    override fun invoke(it: MyPhoneNumberUiModel) {
        onRefreshPhoneBindingStatus()
    }
}
