/*
 * Maps a tap offset in the candidate list to that number's "PHONE" annotation and copies its value
 * into the shared phone input.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.runtime.MutableState

internal class PhoneClickHandler(
    private val candidateText: AnnotatedString,
    private val phoneInput: MutableState<String>,
) : (Int) -> Unit {
    override fun invoke(offset: Int) {
        // A zero-width range at the offset matches only an annotation that covers that character,
        // so a tap on a ", " separator finds nothing and leaves the input unchanged.
        candidateText.getStringAnnotations("PHONE", offset, offset)
            .firstOrNull()
            ?.let { phoneInput.value = it.item }
    }
}
