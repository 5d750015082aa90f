/*
 * Renders "role: model"; a null model becomes empty, leaving just "role: ".
 */
package com.solrodor.deepfakeapp.profile

internal object DeviceRoleAndModel : (PhoneLogDeviceUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogDeviceUiModel): CharSequence =
        "${it.roleLabel}: ${it.model.orEmpty()}"
}
