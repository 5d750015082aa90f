/*
 * Lays out a public-flow screen as a fixed 84dp header band above a content area that fills the
 * rest of the height. Callers set the title, whether the single header button appears and what it
 * does, and the padding around their content. No state is kept here.
 */
package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Frame of the screens before sign-in: a blue header with the title and one action button
 * (top right), and the content below. The same look as ProfileAreaScaffold's header.
 */
@Composable
fun PublicFlowScaffold(
    title: String,
    buttonText: String,
    onButtonClick: () -> Unit,
    showButton: Boolean,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit
) {
    // The light column background shows around the content's padding below the header.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFFF6F8FF))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(84.dp)
                .background(ChoiceBlue)
                .padding(horizontal = 12.dp, vertical = 8.dp)
        ) {
            if (showButton) {
                // AbsoluteAlignment.TopRight keeps the button at the right edge even under a
                // right-to-left layout, where Alignment.TopEnd would move it to the left.
                TextButton(onClick = onButtonClick, modifier = Modifier.align(AbsoluteAlignment.TopRight)) {
                    Text(text = buttonText, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            // The 58dp padding on both sides keeps the centred title clear of the button area.
            // With maxLines = 1 and no overflow set, a longer title is clipped.
            Text(
                text = title,
                modifier = Modifier.align(Alignment.Center).padding(horizontal = 58.dp),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                maxLines = 1
            )
        }
        // weight(1f) gives the content all height left below the header. The box does not scroll,
        // so long content must scroll itself.
        Box(modifier = Modifier.fillMaxWidth().weight(1f).padding(contentPadding)) {
            content()
        }
    }
}
