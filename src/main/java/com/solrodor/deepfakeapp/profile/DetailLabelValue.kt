/*
 * Formats a detail entry as "label: value" for display.
 */
package com.solrodor.deepfakeapp.profile

internal object DetailLabelValue : (PhoneLogDetailUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDetailUiModel): CharSequence =
        "${it.label}: ${it.value}"
}
