package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambda instances for the suspicious call journal screen.
internal object SuspiciousCallJournalButtonLabels {
    /**
     * Button labels of the journal screen as plain RowScope composable lambdas. loadMore and
     * previous, next and last had no labels among the pieces.
     */
    @JvmField
    val loadMore: @Composable RowScope.() -> Unit = { Text("טען עוד") }
    /**
     * The fields do not follow the order of the label functions: refresh wraps
     * SuspiciousCallJournalRefreshLabel, while retry through shareErrorClose wrap
     * SuspiciousCallJournalRetryLabel through SuspiciousCallJournalShareErrorCloseLabel. Check each
     * pairing before reordering.
     */
    @JvmField
    val refresh: @Composable RowScope.() -> Unit = { SuspiciousCallJournalRefreshLabel(this) }
    @JvmField
    val shareCurrent: @Composable RowScope.() -> Unit = { SuspiciousCallJournalShareCurrentLabel(this) }
    @JvmField
    val shareAll: @Composable RowScope.() -> Unit = { SuspiciousCallJournalShareAllLabel(this) }
    @JvmField
    val first: @Composable RowScope.() -> Unit = { SuspiciousCallJournalFirstLabel(this) }
    @JvmField
    val previous: @Composable RowScope.() -> Unit = { Text("הקודם", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val next: @Composable RowScope.() -> Unit = { Text("הבא", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val last: @Composable RowScope.() -> Unit = { Text("אחרון ⏮", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val emptyRefresh: @Composable RowScope.() -> Unit = { SuspiciousCallJournalEmptyRefreshLabel(this) }
    /**
     * SuspiciousCallJournalRetryLabel through SuspiciousCallJournalShareErrorCloseLabel sit here,
     * after SuspiciousCallJournalEmptyRefreshLabel, so insert by the listed pairing, not by the
     * order of the label functions.
     */
    @JvmField
    val retry: @Composable RowScope.() -> Unit = { SuspiciousCallJournalRetryLabel(this) }
    @JvmField
    val errorClose: @Composable RowScope.() -> Unit = { SuspiciousCallJournalErrorCloseLabel(this) }
    @JvmField
    val errorRetry: @Composable RowScope.() -> Unit = { SuspiciousCallJournalErrorRetryLabel(this) }
    @JvmField
    val shareErrorClose: @Composable RowScope.() -> Unit = { SuspiciousCallJournalShareErrorCloseLabel(this) }
}
