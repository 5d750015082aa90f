/*
 * Holds a private action, a () -> Unit that does nothing when called.
 */
package com.solrodor.deepfakeapp.ui

private val LoginScreenEmptyAction: () -> Unit = {

}
