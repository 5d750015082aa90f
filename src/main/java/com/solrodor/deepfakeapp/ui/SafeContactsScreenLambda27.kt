package com.solrodor.deepfakeapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object SafeContactsScreenLambda27 {
    /**
     * Search icon with a null content description, so screen readers skip it.
     */
    fun `-lambda-27`(): @Composable () -> Unit = { Icon(Icons.Default.Search, null) }
}
