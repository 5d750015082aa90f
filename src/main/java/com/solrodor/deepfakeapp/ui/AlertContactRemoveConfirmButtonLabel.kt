/*
 * Holds one shared button label lambda that renders a single fixed string inside a RowScope.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The same escaped string is used by the other confirm labels, so edit them together.
 */
@JvmField
internal val AlertContactRemoveConfirmButtonLabel = composableLambdaInstance(
  1631688390,
  false,
  @Composable { _: RowScope ->
    Text(
      text = "\u05d0\u05d9\u05e9\u05d5\u05e8",
    )
  }
)
