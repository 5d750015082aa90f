/*
 * Adapts a no-argument refresh callback into a per-phone handler. The phone passed in is ignored,
 * so every phone triggers the same refresh.
 */
package com.solrodor.deepfakeapp.ui

internal class RefreshPhoneBindingStatusAction(
    private val onRefreshPhoneBindingStatus: () -> Unit,
) : (MyPhoneNumberUiModel) -> Unit {
    override fun invoke(it: MyPhoneNumberUiModel) {
        onRefreshPhoneBindingStatus()
    }
}
