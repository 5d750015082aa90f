/*
 * Stateless singleton callback; invoking it has no effect and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

/** No-op callback. */
object RegistrationNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
