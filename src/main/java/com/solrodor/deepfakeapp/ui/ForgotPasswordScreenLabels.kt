/*
 * Supplies two label lambdas: a full-width, right-aligned field label wrapped with a composition
 * key, and a plain RowScope button label.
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
 * Composable singletons for [ForgotPasswordScreen].
 */
internal val ForgotPasswordEmailFieldLabel = composableLambdaInstance(
  1096028811,
  false,
  @Composable {
    Text(
      modifier = Modifier
          .fillMaxWidth(),
      text =
          "\u05db\u05ea\u05d5\u05d1\u05ea \u05de\u05d9\u05d9\u05dc",
      textAlign = TextAlign.Right,
    )
  }
)

@JvmField
internal val SendResetLinkButtonLabel: @Composable RowScope.() -> Unit =
  {
    Text(
      text =
          "\u05d0\u05d9\u05e9\u05d5\u05e8",
    )
  }
