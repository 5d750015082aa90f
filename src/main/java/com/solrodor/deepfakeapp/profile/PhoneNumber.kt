/*
 * Yields only a phone entry's number; being private, it is visible only in this file.
 */
package com.solrodor.deepfakeapp.profile

private object PhoneNumber : (PhoneLogPhoneUiModel) -> CharSequence {
    override fun invoke(it: PhoneLogPhoneUiModel): CharSequence =
        it.number
}
