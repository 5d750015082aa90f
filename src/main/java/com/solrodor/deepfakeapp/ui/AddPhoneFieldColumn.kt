/*
 * Builds the body of the add-phone dialog: a right-aligned explanatory label, a 12dp gap, then a
 * full-width phone text field bound to addPhoneDraft. The label text, whether the field is enabled
 * and whether edits are accepted are all read from addPhoneFieldEditable. Flipping that one flag
 * switches the column between entering a new number and showing a given number that cannot be
 * changed. Typed text reaches addPhoneDraft only through setAddPhoneDraft, and
 * PhoneVerificationButtonsRow reads the same draft to decide whether its confirm button is
 * enabled.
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

@Composable
internal fun AddPhoneFieldColumn(
    addPhoneFieldEditable: MutableState<Boolean>,
    addPhoneDraft: MutableState<TextFieldValue>
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // TextAlign.Right is an absolute alignment, so this text stays on the right edge whatever
        // the surrounding layout direction is.
        Text(
            text = if (isAddPhoneFieldEditable(addPhoneFieldEditable)) {
                "הזן מספר נייד ישראלי שברצונך לשייך למכשיר זה"
            } else {
                "המספר זוהה בשיחה שהתקבלה אצל משתמש וריפרו. המספר מוצג ללא אפשרות עריכה"
            },
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth()
        )
        Spacer(
            modifier = Modifier.height(12.dp)
        )
        // Phone numbers are always laid out left-to-right, even in an RTL layout.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr
        ) {
            // Editability is enforced in two places: enabled follows the flag, and the
            // onValueChange guard drops changes while the flag is false. readOnly stays false, so
            // an enabled field accepts typing normally.
            OutlinedTextField(
                value = addPhoneDraftValue(addPhoneDraft),
                onValueChange = onValueChange@{
                    // Returning early leaves addPhoneDraft unchanged, so a number shown in
                    // non-editable mode cannot be altered through this callback even if a change
                    // event arrives.
                    if (!isAddPhoneFieldEditable(addPhoneFieldEditable)) return@onValueChange
                    setAddPhoneDraft(addPhoneDraft, it)
                },
                label = { Text("מספר טלפון נייד") },
                singleLine = true,
                placeholder = { Text("05XXXXXXXX") },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Phone
                ),
                readOnly = false,
                enabled = isAddPhoneFieldEditable(addPhoneFieldEditable),
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
