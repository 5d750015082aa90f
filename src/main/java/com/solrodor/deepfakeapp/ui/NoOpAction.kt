/*
 * A shared object that does nothing when invoked, usable wherever a () -> Unit is needed.
 */
package com.solrodor.deepfakeapp.ui

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
