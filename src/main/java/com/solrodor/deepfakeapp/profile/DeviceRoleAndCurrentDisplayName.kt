/*
 * Renders a device as "role: name" using its current display name.
 */
package com.solrodor.deepfakeapp.profile

internal object DeviceRoleAndCurrentDisplayName : (PhoneLogDeviceUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDeviceUiModel): CharSequence =
        "${it.roleLabel}: ${it.currentDisplayName}"
}
