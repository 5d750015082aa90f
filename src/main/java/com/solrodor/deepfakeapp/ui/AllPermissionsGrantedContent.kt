/*
 * Defines a parameterless composable lambda that draws the block shown once every required
 * permission is granted. A bold, centered heading with a check mark sits over a smaller
 * explanatory line, separated by an 8dp spacer.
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal val allPermissionsGrantedContent = @Composable {
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The color is a hard-coded ARGB value, not a theme role, so unlike the body text it does
        // not change with light, dark or dynamic color schemes.
        Text(
            text = "✓ כל ההרשאות ניתנו",
            color = Color(0xFF2E7D32),
            fontSize = 19.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
        Spacer(Modifier.height(8.dp))
        // Body text is right-aligned for the right-to-left copy, while the heading stays centered;
        // fillMaxWidth lets TextAlign act across the column's full width.
        Text(
            text = "וריפרו יכולה להשתמש בכל ההרשאות הנדרשות להגנה ולתפקוד המערכת.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 14.sp,
            textAlign = TextAlign.Right,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
