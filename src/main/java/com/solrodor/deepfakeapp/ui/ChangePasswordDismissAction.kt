/*
 * Dismiss callback that does nothing when invoked, returning Unit.
 */
package com.solrodor.deepfakeapp.ui

internal object ChangePasswordDismissAction : () -> Unit {
    override fun invoke() = Unit
}
