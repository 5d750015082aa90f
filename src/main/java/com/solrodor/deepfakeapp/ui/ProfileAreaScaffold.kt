/*
 * Builds a shared screen frame for the profile area: a blue header, a thin divider, a content
 * region that hosts the caller's composable, and a footer showing the installed app version.
 * ProfileAreaScaffold reads the version once per Context and passes header options down to
 * VeriFroProfileHeader. That header uses isHome to choose between the home layout and the
 * inner-screen layout. The content slot takes all height left over by the header, divider and
 * footer, so the footer stays at the bottom. No state is held beyond the remembered version
 * string.
 */
package com.solrodor.deepfakeapp.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.AbsoluteAlignment
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.solrodor.deepfakeapp.network.ProfileResponse

/**
 * Header fill colour. The darker shade below draws the divider lines and the footer text.
 */
private val VeriFroHeaderBlue = Color(0xFF365BD9)
private val VeriFroHeaderBlueDark = Color(0xFF2447BC)
private val VeriFroPageBackground = Color(0xFFF6F8FF)

@Composable
fun ProfileAreaScaffold(
    title: String,
    profile: ProfileResponse?,
    isHome: Boolean,
    onPrimaryAction: () -> Unit,
    onMenuClick: (() -> Unit)?,
    showProfileName: Boolean = true,
    contentPadding: PaddingValues = PaddingValues(16.dp),
    content: @Composable () -> Unit
) {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once and runs again only if the Context
    // instance changes. An exception from getPackageInfo, a null versionName or a blank result all
    // fall through to the fallback label, so the footer never shows an empty version.
    val versionName = remember(context) {
        runCatching {
            context.packageManager
                .getPackageInfo(context.packageName, 0)
                .versionName
                .orEmpty()
        }.getOrDefault("").ifBlank { "לא זמין" }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VeriFroPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // isHome picks the exit label on home and the back label elsewhere. Inside the header it
        // also decides whether the title shows and how large the profile name is.
        VeriFroProfileHeader(
            title = title,
            profile = profile,
            isHome = isHome,
            primaryActionLabel = if (isHome) "יציאה" else "חזרה",
            onPrimaryAction = onPrimaryAction,
            onMenuClick = onMenuClick,
            showProfileName = showProfileName
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .background(VeriFroHeaderBlueDark)
        )

        // weight(1f) gives this region all height not used by the header, the 3dp divider and the
        // footer, which pushes the footer to the bottom edge.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            color = VeriFroPageBackground
        ) {
            // contentPadding defaults to 16dp on every side and wraps whatever the caller passes
            // as content.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(contentPadding),
                contentAlignment = Alignment.TopStart
            ) {
                content()
            }
        }

        VersionFooter(versionName = versionName)
    }
}

@Composable
private fun VeriFroProfileHeader(
    title: String,
    profile: ProfileResponse?,
    isHome: Boolean,
    primaryActionLabel: String,
    onPrimaryAction: () -> Unit,
    onMenuClick: (() -> Unit)?,
    showProfileName: Boolean
) {
    // The header height is fixed at 84dp, so the title and name below are each limited to one line
    // with an ellipsis.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(84.dp)
            .background(VeriFroHeaderBlue)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // AbsoluteAlignment pins this button to the physical top-right corner whatever the layout
        // direction is. In a right-to-left locale it does not flip sides the way Alignment.TopEnd
        // would.
        TextButton(
            onClick = onPrimaryAction,
            modifier = Modifier.align(AbsoluteAlignment.TopRight),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp)
        ) {
            Text(
                text = primaryActionLabel,
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold
            )
        }

        // The menu button appears only when a callback is supplied, and it takes the opposite
        // physical corner.
        if (onMenuClick != null) {
            TextButton(
                onClick = onMenuClick,
                modifier = Modifier.align(AbsoluteAlignment.TopLeft),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)
            ) {
                ProfileAreaMenuButtonLabel()
            }
        }

        // The 58dp side padding keeps the centred text clear of the two corner buttons.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(start = 58.dp, end = 58.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // On home the title is hidden even when it is non-blank, which leaves the profile name
            // as the header's main line.
            if (!isHome && title.isNotBlank()) {
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }

            if (showProfileName) {
                // The default user label is used when profile is null, when full_name is null, and
                // when full_name is blank. For example, full_name = "  " shows the fallback. The
                // name renders at 20sp on home and at 15sp under the title elsewhere.
                Text(
                    text = profile?.full_name?.ifBlank { "משתמש וריפרו" } ?: "משתמש וריפרו",
                    color = Color.White,
                    fontSize = if (isHome) 20.sp else 15.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
            }
        }
    }
}

@Composable
private fun VersionFooter(versionName: String) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(VeriFroPageBackground),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(VeriFroHeaderBlueDark)
        )

        Text(
            text = "גרסה: $versionName",
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 7.dp),
            color = VeriFroHeaderBlueDark,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
            maxLines = 1
        )

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(2.dp)
                .background(VeriFroHeaderBlueDark)
        )
    }
}
