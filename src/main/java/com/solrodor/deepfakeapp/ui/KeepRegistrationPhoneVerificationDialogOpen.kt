/*
 * Stateless singleton callback; invoking it does nothing and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

/** No-op callback. */
object KeepRegistrationPhoneVerificationDialogOpen : () -> Unit {
    override fun invoke() = Unit
}
