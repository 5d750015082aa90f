/*
 * A file-private lambda that does nothing, usable as an empty callback.
 */
package com.solrodor.deepfakeapp.ui

private val NoOpCallback: () -> Unit = {}
