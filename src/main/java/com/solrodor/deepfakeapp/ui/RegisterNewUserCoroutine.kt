/*
 * Marks the given national ID as a confirmed duplicate. NationalIdChangeHandler clears that mark
 * once the field text differs from it.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState

internal suspend fun registerNewUserCoroutine(
    normalizedNationalId: String,
    confirmedDuplicateNationalIdState: MutableState<String?>
) {
    confirmedDuplicateNationalIdState.value = normalizedNationalId
}
