/*
 * Provides one stored composable lambda that renders a fixed dialog message through RtlText,
 * stretched to the full available width.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import com.solrodor.deepfakeapp.ui.components.RtlText

/**
 * The integer is this lambda's composition key and false leaves it untracked. Each singleton here
 * uses a distinct key.
 */
@JvmField
internal val AlertContactRemoveDialogText = composableLambdaInstance(
  -982435455,
  false,
  @Composable {
    RtlText(
      text = "\u05d4\u05d0\u05dd \u05d0\u05ea\u05d4 \u05d1\u05d8\u05d5\u05d7 \u05e9\u05d1\u05e8\u05e6\u05d5\u05e0\u05da \u05dc\u05d4\u05e1\u05d9\u05e8 \u05d0\u05ea \u05d0\u05d9\u05e9 \u05d4\u05e7\u05e9\u05e8 \u05de\u05e8\u05e9\u05d9\u05de\u05ea \u05d0\u05e0\u05e9\u05d9 \u05d4\u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7?\u200f",
      modifier = Modifier
          .fillMaxWidth(),
    )
  }
)
