/*
 * Shared click action that does nothing when invoked.
 */
package com.solrodor.deepfakeapp.ui

object NoOpAction2 : () -> Unit {
    override fun invoke() {}
}
