/*
 * Yields only the device's role label; being private, it is visible only in this file.
 */
package com.solrodor.deepfakeapp.profile

private object DeviceRoleLabel : (PhoneLogDeviceUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDeviceUiModel): CharSequence =
        it.roleLabel
}
