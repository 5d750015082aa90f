/*
 * Defines one stored label lambda that shows a fixed, centered string. Unlike its neighbours, it
 * is a plain lambda with no key or @JvmField.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.style.TextAlign

/**
 * Composable singletons for [ImpostorAlertContactsScreen].
 */
internal val AlertContactsAddTabText: @Composable () -> Unit =
  @Composable {
    Text(
      text = "\u05d4\u05d5\u05e1\u05e4\u05ea \u05d0\u05e0\u05e9\u05d9 \u05e7\u05e9\u05e8 \u05dc\u05d3\u05d9\u05d5\u05d5\u05d7",
      textAlign = TextAlign.Center,
    )
  }
