package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

// Right-to-left dialog that shows a title, a message and a single close button.
// Dismissing from outside does nothing; only the button closes it.

@Composable
private fun WhatsAppMessageDialog(
    title: String,
    message: String,
    buttonText: String,
    onClose: () -> Unit
) {
    // The dialog is forced to right-to-left whatever the device locale, so the button row and
    // title align to the right; TextAlign.Right below keeps the title and message text on that
    // side too.
    CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
        // onDismissRequest is empty, so a back press or a tap outside leaves the dialog open. Only
        // the confirm button calls onClose, which means the caller must clear its own show flag
        // there or the dialog can never close.
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(
                    text = title,
                    color = PlusJakartaColors.TopBitterSweet,
                    style = MaterialTheme.typography.titleLarge.copy(
                        fontFamily = AppTypography.titleLarge.fontFamily,
                        fontWeight = FontWeight.ExtraBold
                    ),
                    textAlign = TextAlign.Right
                )
            },
            text = {
                Text(
                    text = message,
                    color = PlusJakartaColors.TpsDetailText,
                    style = MaterialTheme.typography.bodyLarge.copy(
                        fontFamily = AppTypography.bodyLarge.fontFamily,
                        fontWeight = FontWeight.SemiBold
                    ),
                    textAlign = TextAlign.Right
                )
            },
            confirmButton = {
                WhatsAppOutlinedActionButton(
                    text = buttonText,
                    onClick = onClose,
                    modifier = Modifier.widthIn(max = 180.dp)
                )
            }
        )
    }
}
