package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.Composable

/**
 * Intentionally draws nothing, for slots that require content.
 */
internal val ComposableSingletonsPersonalDetailsScreen3: @Composable () -> Unit = {
    // Empty content
}
