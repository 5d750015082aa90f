package com.solrodor.deepfakeapp.deviceaddition

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Module‑level singletons for the screen's composable lambdas. */
internal val ContinueWithSelectedPhoneButtonLabel: @Composable RowScope.() -> Unit =
    @Composable { Text("המשך עם הטלפון שנבחר") }
