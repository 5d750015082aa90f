/*
 * Builds "role: status" for a device, plus "(reason)" when a reason is given.
 */
package com.solrodor.deepfakeapp.profile

internal object DeviceStatusLine : (PhoneLogDeviceUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDeviceUiModel): CharSequence = buildString {
        append("${it.roleLabel}: ${it.statusLabel}")
        // The reason is trimmed first; a null or blank reason adds nothing.
        it.statusReason?.trim()?.takeIf(String::isNotBlank)?.let { reason ->
            append(" ($reason)")
        }
    }
}
