package com.solrodor.deepfakeapp.deviceaddition

/**
 * A dismiss callback that does nothing when invoked, for any caller.
 */
internal object IgnoreCompletionDialogDismiss : () -> Unit {
    override fun invoke() = Unit
}
