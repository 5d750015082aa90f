/*
 * Builds "number: status" for a phone, then appends an optional binding label and reason.
 */
package com.solrodor.deepfakeapp.profile

internal object PhoneStatusLine : (PhoneLogPhoneUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogPhoneUiModel): CharSequence = buildString {
        append("${it.number}: ${it.statusLabel}")
        // The binding label, trimmed, is added only if it is non-blank and differs from the status
        // label.
        it.bindingStatusLabel?.trim()?.takeIf { label -> label.isNotBlank() && label != it.statusLabel }?.let { label ->
            append(", שיוך: $label")
        }
        // The trimmed reason comes last, in parentheses, and only if it is non-blank.
        it.statusReason?.trim()?.takeIf(String::isNotBlank)?.let { reason ->
            append(" ($reason)")
        }
    }
}
