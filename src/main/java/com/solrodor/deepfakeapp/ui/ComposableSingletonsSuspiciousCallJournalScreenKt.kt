package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

// Shared composable lambda instances for the suspicious call journal screen.
internal object ComposableSingletonsSuspiciousCallJournalScreenKt {
    /**
     * Button labels of the journal screen as plain RowScope composable lambdas. lambda_1 (load
     * more) and lambda_6 to lambda_8 (previous, next, last) had no labels among the pieces.
     */
    @JvmField
    val lambda_1: @Composable RowScope.() -> Unit = { Text("טען עוד") }
    /**
     * The field numbers do not follow the source suffixes: lambda_2 wraps Kt6, while lambda_10
     * through lambda_13 wrap Kt2 through Kt5. Check each pairing before reordering.
     */
    @JvmField
    val lambda_2: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda6(this) }
    @JvmField
    val lambda_3: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda7(this) }
    @JvmField
    val lambda_4: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda8(this) }
    @JvmField
    val lambda_5: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda9(this) }
    @JvmField
    val lambda_6: @Composable RowScope.() -> Unit = { Text("הקודם", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val lambda_7: @Composable RowScope.() -> Unit = { Text("הבא", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val lambda_8: @Composable RowScope.() -> Unit = { Text("אחרון ⏮", fontSize = 12.sp, maxLines = 1) }
    @JvmField
    val lambda_9: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda13(this) }
    /**
     * Kt2 through Kt5 sit here, after Kt13, so insert or renumber by the listed pairing, not by
     * suffix order.
     */
    @JvmField
    val lambda_10: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda2(this) }
    @JvmField
    val lambda_11: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda3(this) }
    @JvmField
    val lambda_12: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda4(this) }
    @JvmField
    val lambda_13: @Composable RowScope.() -> Unit = { SuspiciousCallJournalLambda5(this) }
}
