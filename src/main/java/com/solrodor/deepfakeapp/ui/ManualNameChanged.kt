package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

// קובץ: ManualNameChanged.kt
//
// שינוי שם איש קשר בהוספה ידנית.
internal fun ManualNameChanged(
    manualNameState: MutableState<String>,
): (String) -> Unit {
    // Stores the raw text; trimming happens only when the contact is added.
    return { value -> setManualName(manualNameState, value) }
}
