package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

// קובץ: ManualPhoneChanged.kt
//
// שינוי ונרמול אוטומטי של טלפון בהוספה ידנית.
internal fun ManualPhoneChanged(
    manualPhoneState: MutableState<String>,
): (String) -> Unit {
    // Each keystroke is stored in normalized form, so the field always shows the value that
    // validation will check.
    return { value -> setManualPhone(manualPhoneState, normalizePhone(value)) }
}
