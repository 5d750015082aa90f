package com.solrodor.deepfakeapp.ui

/**
 * Shared empty lambda, so callers pass one stable instance instead of allocating a new no-op each
 * time.
 */
private val NoOpAction: () -> Unit = {}
