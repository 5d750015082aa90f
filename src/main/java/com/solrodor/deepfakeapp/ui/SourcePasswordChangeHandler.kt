/*
 * Turns a password state holder into a text field callback that overwrites the held value with
 * each edit.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

internal inline fun SourcePasswordChangeHandler(password: MutableState<TextFieldValue>): (TextFieldValue) -> Unit = { password.value = it }
