/*
 * Callback that does nothing, usable wherever a () -> Unit is required.
 */
package com.solrodor.deepfakeapp.ui

internal object ChangePasswordNoOpAction : () -> Unit {
    override fun invoke() = Unit
}
