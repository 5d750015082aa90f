package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

private class ManualPhoneChangedHandler(
    private val manualPhone: MutableState<String>,
) : Function1<String, Unit> {
    /**
     * Normalizes on every keystroke, so the field always holds the normalized form.
     */
    override fun invoke(it: String) {
        manualPhone.value = normalizePhone(it)
    }

}
