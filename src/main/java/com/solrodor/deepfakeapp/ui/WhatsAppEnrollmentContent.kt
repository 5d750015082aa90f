/*
 * Draws the enrollment form: a right-aligned heading, a phone field bound to phoneInput, and below
 * it either the tappable eligible numbers or a warning when there are none. Typing in the field
 * and tapping a listed number both write the same phoneInput state. Taps work through annotations:
 * each listed number is wrapped in a "PHONE" string annotation whose value is the raw candidate.
 * PhoneClickHandler then reads the annotation under the tap offset and stores it as the input.
 * Because phone and eligible are read through delegated state, any change to either state redraws
 * the content.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun WhatsAppEnrollmentContent(
    phoneInput: MutableState<String>,
    eligibleWhatsAppPhones: MutableState<List<String>>,
) {
    val phone by phoneInput
    val eligible by eligibleWhatsAppPhones
    Column {
        Text(
            text = rtlBlockText("הזן את מס' הוואטסאפ שברצונך לאמת עבור מכשיר זה"),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Right,
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "מספר וואטס אפ",
            modifier = Modifier.fillMaxWidth(),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Right,
        )
        // Forcing left-to-right layout inside this provider keeps the phone number's characters in
        // left-to-right order within the surrounding right-to-left screen, while textAlign still
        // places the text on the right.
        CompositionLocalProvider(
            LocalLayoutDirection provides LayoutDirection.Ltr,
        ) {
            OutlinedTextField(
                value = phone,
                onValueChange = { phoneInput.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("מספר וואטס אפ", textAlign = TextAlign.Right) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                textStyle = LocalTextStyle.current.copy(textAlign = TextAlign.Right),
            )
        }
        // Only one of the two branches draws, so an empty eligible list shows the warning in place
        // of the candidates.
        if (eligible.isNotEmpty()) {
            Spacer(modifier = Modifier.height(10.dp))
            Text(
                text = "חשבונות וואטסאפ זמינים לשיוך למכשיר:",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Right,
            )
            // Each number carries a "PHONE" annotation so a tap can copy it into the input
            val candidateText = buildAnnotatedString {
                eligible.forEachIndexed { index, candidate ->
                    if (index > 0) append(", ")
                    // The annotation stores the raw candidate, not the ltrPhone display text, so a
                    // tap copies the unformatted value into the input.
                    pushStringAnnotation("PHONE", candidate)
                    withStyle(
                        SpanStyle(
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.SemiBold,
                            textDecoration = TextDecoration.Underline,
                        )
                    ) {
                        append(ltrPhone(candidate))
                    }
                    // This pop closes the annotation opened above, so each annotation spans only
                    // that number's styled text.
                    pop()
                }
            }
            ClickableText(
                text = candidateText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 5.dp),
                style = LocalTextStyle.current.copy(
                    fontSize = 14.sp,
                    textAlign = TextAlign.Right,
                ),
                onClick = remember(candidateText) {
                    PhoneClickHandler(candidateText, phoneInput)
                },
            )
        } else {
            Spacer(modifier = Modifier.height(10.dp))
            // This message uses a fixed color instead of a theme color, which sets it apart from
            // the theme-colored labels above.
            Text(
                text = "לא נמצא מספר טלפון פעיל ומאומת בחשבון וריפרו שעדיין אינו משויך לחשבון וואטס אפ",
                modifier = Modifier.fillMaxWidth(),
                fontSize = 12.sp,
                color = Color(0xFF9A6700),
                textAlign = TextAlign.Right,
            )
        }
    }
}
