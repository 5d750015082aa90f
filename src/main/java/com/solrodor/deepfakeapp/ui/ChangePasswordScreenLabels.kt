/*
 * Keeps four label lambdas as top-level values, so the password-change UI reuses the same
 * instances instead of rebuilding them. Three wrap Text in composableLambdaInstance with distinct
 * keys, fill the width and align right. The confirm label is a plain RowScope lambda for a button
 * row. None hold state, so the order in which they are used does not matter.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign

/**
 * Composable singletons for [ChangePasswordScreen].
 */
internal val ChangePasswordDialogConfirmButtonLabel: @Composable RowScope.() -> Unit =
  {
    Text(
      text =
          "\u05d0\u05d9\u05e9\u05d5\u05e8",
    )
  }

@JvmField
internal val ChangePasswordDialogTitle = composableLambdaInstance(
  -1604384511,
  false,
  @Composable {
    // fillMaxWidth is what lets TextAlign.Right move the text to the right edge. Without it, the
    // Text only wraps its content and the alignment has no visible effect.
    Text(
      modifier = Modifier
          .fillMaxWidth(),
      text =
          "\u05d4\u05d5\u05d3\u05e2\u05d4",
      textAlign = TextAlign.Right,
    )
  }
)

@JvmField
internal val NewPasswordFieldLabel = composableLambdaInstance(
  -1151357381,
  false,
  @Composable {
    Text(
      modifier = Modifier
          .fillMaxWidth(),
      text =
          "\u05e1\u05d9\u05e1\u05de\u05d4 \u05d7\u05d3\u05e9\u05d4",
      textAlign = TextAlign.Right,
    )
  }
)

@JvmField
internal val ConfirmNewPasswordFieldLabel = composableLambdaInstance(
  -987102300,
  false,
  @Composable {
    Text(
      modifier = Modifier
          .fillMaxWidth(),
      text =
          "\u05d0\u05d9\u05de\u05d5\u05ea \u05e1\u05d9\u05e1\u05de\u05d4 \u05d7\u05d3\u05e9\u05d4",
      textAlign = TextAlign.Right,
    )
  }
)
