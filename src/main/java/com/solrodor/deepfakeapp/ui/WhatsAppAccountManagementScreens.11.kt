package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun WhatsAppNavigationRow(
    icon: String,
    title: String,
    description: String,
    onClick: () -> Unit
) {
    // The whole row is the click target, so padding comes after clickable and the ripple covers
    // the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 15.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon gets a fixed width so titles in stacked rows start at the same offset whatever
        // glyph is shown.
        Text(
            text = icon,
            modifier = Modifier.width(34.dp),
            fontSize = 19.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.width(10.dp))
        // The weight(1f) column takes all width left over after the fixed 34dp icon, 10dp and 8dp
        // spacers and 30dp arrow, so long titles wrap instead of pushing the arrow off screen.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                modifier = Modifier.fillMaxWidth(),
                fontSize = 17.sp,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Right
            )
            Spacer(Modifier.height(3.dp))
            Text(
                text = description,
                modifier = Modifier.fillMaxWidth(),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp,
                textAlign = TextAlign.Right
            )
        }
        Spacer(Modifier.width(8.dp))
        // The arrow points left because in the RTL layout it marks moving forward to the next
        // screen.
        Text(
            text = "←",
            modifier = Modifier.width(30.dp),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
    // The divider is drawn after every row, including the last one in a list.
    Divider()
}

@Composable
private fun ReadOnlyWhatsAppField(label: String, value: String) {
    Text(
        text = label,
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        textAlign = TextAlign.Right
    )
    // Phone number fields are shown left-to-right inside the RTL layout
    val displayValue =
        if (label.contains("מספר וואטסאפ")) ltrPhone(value) else value
    // The value keeps right alignment like the label, so a phone number passed through ltrPhone
    // still lines up with the other fields in the RTL column.
    Text(
        text = displayValue,
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 2.dp, bottom = 10.dp),
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Right
    )
}
