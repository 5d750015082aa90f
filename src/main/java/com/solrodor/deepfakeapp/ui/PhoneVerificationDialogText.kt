/*
 * Picks the dialog body from a three-way verificationSucceeded value and an optional message held
 * in shared state. The caller builds an instance with current values and calls invoke during
 * composition. Because phoneVerificationResultMessage.value is read there, Compose redraws when
 * that state changes. The two plain constructor values change only when a new instance is built.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Body of the phone verification dialog: a progress view while the check runs, then the result message.
internal class PhoneVerificationDialogText(
    private val verificationSucceeded: Boolean?,
    private val verificationPhone: String,
    private val phoneVerificationResultMessage: MutableState<String?>
) {
    @Composable
    operator fun invoke() {
        // A null value means the check has not finished; true and false both go to the result
        // branch.
        if (verificationSucceeded == null) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With no progress value given, the spinner is indeterminate.
                CircularProgressIndicator()
                Spacer(Modifier.height(14.dp))
                Text(
                    text = "מתבצעת בדיקת אימות לטלפון מס׳ " + displayPhoneNumber(
                        verificationPhone
                    ) + ".\n\nבעוד רגע תתקבל שיחת אימות קצרה מ־וריפרו.\nאין צורך לענות",
                    modifier = Modifier.fillMaxWidth(),
                    textAlign = TextAlign.Right
                )
            }
        } else {
            // A message already set in shared state wins. For example, a null value with
            // verificationSucceeded false gives the built-in failure text, while any non-null
            // message is shown as it is, even after a success.
            val str: String = phoneVerificationResultMessage.value
                ?: if (verificationSucceeded) "מספר הטלפון אומת בהצלחה" else "לא הצלחנו לאמת את מספר הטלפון. ייתכן שהמספר שהוזן אינו נכון, שטלפון היעד אינו זמין לאימות או שקיימת תקלה בשליחת שיחת האימות.\nאנא בדוק את המספר ונסה שוב"
            // Right alignment matches the right-to-left Hebrew of every message shown here.
            Text(
                text = str,
                modifier = Modifier.fillMaxWidth(),
                textAlign = TextAlign.Right
            )
        }
    }
}
