/*
 * A file-private lambda that does nothing, usable as an empty dismiss handler.
 */
package com.solrodor.deepfakeapp.ui

private val NoOpDismiss: () -> Unit = {}
