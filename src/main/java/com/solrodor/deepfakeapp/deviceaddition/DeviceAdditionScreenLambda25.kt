package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Same text as __confirmLambda_1 and __confirmLambda_2, but a separate value.
 */
internal val __labelLambda_4: @Composable RowScope.() -> Unit =
    @Composable { Text("אישור") }
