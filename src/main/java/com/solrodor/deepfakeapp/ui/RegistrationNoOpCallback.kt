/*
 * Singleton callback holding no state; calling it changes nothing and returns Unit.
 */
package com.solrodor.deepfakeapp.ui

/** No-op callback. */
object RegistrationNoOpCallback : () -> Unit {
    override fun invoke() = Unit
}
