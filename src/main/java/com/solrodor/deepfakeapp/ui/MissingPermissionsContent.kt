/*
 * Provides a composable slot lambda that draws the header of a missing-permissions section. A bold
 * title and an instruction line are both right-aligned and both use the theme's onErrorContainer
 * color.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val missingPermissionsContent = @Composable {
    // Unlike the granted-state block, this column keeps default start alignment; the right
    // alignment comes only from each Text's TextAlign with fillMaxWidth.
    Column(
        modifier = Modifier.padding(16.dp),
    ) {
        // onErrorContainer is the theme's foreground color for errorContainer surfaces, so
        // contrast depends on the caller drawing this on such a background.
        Text(
            text = "הרשאות חסרות",
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "יש לעדכן את ההרשאות המופיעות למטה. לאחר מתן הרשאה וחזרה לוריפרו, היא תיעלם מהרשימה באופן אוטומטי.",
            color = MaterialTheme.colorScheme.onErrorContainer,
            fontSize = 14.sp,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
