/*
 * Renders a device as "role: name" using the name it had at the event.
 */
package com.solrodor.deepfakeapp.profile

internal object DeviceRoleAndDisplayNameAtEvent : (PhoneLogDeviceUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDeviceUiModel): CharSequence =
        "${it.roleLabel}: ${it.displayNameAtEvent}"
}
