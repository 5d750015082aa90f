package com.solrodor.deepfakeapp.deviceapproval

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private class PollingDisposableEffect(
    private val onStartPolling: () -> Unit,
    private val onStopPolling: () -> Unit,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Starts polling on entering composition; the returned result stops it on dispose, pairing
     * each start with one stop.
     */
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        onStartPolling()
        return OnDisposeEffectResult(onStopPolling)
    }
}
