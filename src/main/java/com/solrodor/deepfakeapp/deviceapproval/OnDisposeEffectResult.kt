/*
 * Lets a DisposableEffect stop polling by calling onStopPolling when it is disposed.
 */
package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.runtime.DisposableEffectResult

internal class OnDisposeEffectResult(
    private val onStopPolling: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        onStopPolling()
    }
}
