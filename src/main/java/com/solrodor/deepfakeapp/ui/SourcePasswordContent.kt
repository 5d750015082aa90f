/*
 * Shows the password step for moving a phone binding without the old device: a right-aligned
 * Hebrew prompt above a single-line, masked password field. The field reads and writes the
 * caller's shared password state through SourcePasswordChangeHandler. The transfer buttons later
 * submit and clear that same state.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun SourcePasswordContent(password: MutableState<TextFieldValue>) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Right alignment suits the right-to-left Hebrew prompt. fillMaxWidth gives the text the
        // whole row, so the alignment has room to take effect.
        Text(
            text = "אימות נעילת המכשיר הושלם. כעת הזן את סיסמת חשבון וריפרו כדי להמשיך ללא הטלפון הקודם",
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // The dots come only from PasswordVisualTransformation, so the stored TextFieldValue keeps
        // the plain text that the confirm button sends.
        OutlinedTextField(
            value = password.value,
            onValueChange = SourcePasswordChangeHandler(password),
            modifier = Modifier.fillMaxWidth(),
            label = { Text("סיסמת חשבון וריפרו") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        )
    }
}
