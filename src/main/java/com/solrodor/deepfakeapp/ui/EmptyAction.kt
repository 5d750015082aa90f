/*
 * A no-op callback for places that need an action doing nothing.
 */
package com.solrodor.deepfakeapp.ui

internal object EmptyAction : () -> Unit {
    override fun invoke() = Unit
}
