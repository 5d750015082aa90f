/*
 * Lists the sign-in methods as a column of outlined buttons under a back button and a title,
 * always laid out right to left. A tap only reports the chosen LoginEntryMethod through
 * onMethodSelected, and the screen keeps no state of its own.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared accent colour, also used by the landing screen and the back chevron label; being
 * internal, any screen in the module can use it.
 */
internal val ChoiceBlue = Color(0xFF365BD9)

/**
 * Picks the sign-in method for a registered user; the "‹" chevron goes back.
 */
@Composable
fun LoginMethodSelectionScreen(
    onBack: () -> Unit,
    onMethodSelected: (LoginEntryMethod) -> Unit
) {
    // Forces right-to-left layout whatever the system locale, so the back button sits at the right
    // edge and rows start from there.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp), verticalArrangement = Arrangement.Top) {
            TextButton(onClick = onBack, content = { LoginMethodSelectionBackButtonLabel() })
            Text(
                text = "כניסה למשתמש רשום",
                modifier = Modifier.fillMaxWidth(),
                color = ChoiceBlue,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(24.dp))
            // The list order is the on-screen order. Each button captures its own method, and a 12
            // dp spacer follows every button, the last one included.
            listOf(
                LoginEntryMethod.EMAIL_PASSWORD to "כניסה באמצעות מייל וסיסמה",
                LoginEntryMethod.PHONE_NUMBER to "כניסה באמצעות מספר טלפון",
                LoginEntryMethod.BIOMETRIC to "כניסה באמצעות זיהוי ביומטרי",
            ).forEach { (method, label) ->
                OutlinedButton(onClick = { onMethodSelected(method) }, modifier = Modifier.fillMaxWidth()) {
                    Text(label, color = ChoiceBlue)
                }
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}
