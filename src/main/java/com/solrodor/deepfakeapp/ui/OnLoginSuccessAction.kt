/*
 * Wraps onLoginSuccess in a new lambda that just calls it when invoked.
 */
package com.solrodor.deepfakeapp.ui

internal fun onLoginSuccessAction(
    onLoginSuccess: () -> Unit
): () -> Unit = { onLoginSuccess() }
