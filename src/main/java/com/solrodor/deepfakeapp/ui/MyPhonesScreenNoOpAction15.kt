/*
 * Action callback that does nothing, used where a handler is required but no behaviour is wanted.
 */
package com.solrodor.deepfakeapp.ui

internal object MyPhonesScreenNoOpAction15 : () -> Unit {
    override fun invoke() = Unit
}
