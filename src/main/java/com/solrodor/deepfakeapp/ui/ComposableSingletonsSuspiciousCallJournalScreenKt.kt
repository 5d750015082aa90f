package com.solrodor.deepfakeapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances for the suspicious call journal screen, keyed by their compose group keys.
internal object ComposableSingletonsSuspiciousCallJournalScreenKt {
    /**
     * Each key passed to composableLambdaInstance identifies this lambda's group in the
     * composition, so keys must stay unique and unchanged. The false flag marks the lambda as
     * untracked. The cast is needed because the call returns a ComposableLambda, not a Function3.
     */
    @JvmField
    val lambda_1: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-2061935735, false, ComposableSingletonsSuspiciousCallJournalScreenKt1) as Function3<RowScope,Composer,Int, Unit>
    /**
     * The field numbers do not follow the source suffixes: lambda_2 wraps Kt6, while lambda_10
     * through lambda_13 wrap Kt2 through Kt5. Check each pairing before reordering.
     */
    @JvmField
    val lambda_2: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(1579725554, false, ComposableSingletonsSuspiciousCallJournalScreenKt6) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_3: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-1026901469, false, ComposableSingletonsSuspiciousCallJournalScreenKt7) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_4: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-1259167583, false, ComposableSingletonsSuspiciousCallJournalScreenKt8) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_5: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(1745142704, false, ComposableSingletonsSuspiciousCallJournalScreenKt9) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_6: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(1517423079, false, ComposableSingletonsSuspiciousCallJournalScreenKt10) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_7: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-1680226328, false, ComposableSingletonsSuspiciousCallJournalScreenKt11) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_8: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-582908439, false, ComposableSingletonsSuspiciousCallJournalScreenKt12) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_9: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(40453080, false, ComposableSingletonsSuspiciousCallJournalScreenKt13) as Function3<RowScope,Composer,Int, Unit>
    /**
     * Kt2 through Kt5 sit here, after Kt13, so insert or renumber by the listed pairing, not by
     * suffix order.
     */
    @JvmField
    val lambda_10: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-2125714908, false, ComposableSingletonsSuspiciousCallJournalScreenKt2) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_11: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-318299215, false, ComposableSingletonsSuspiciousCallJournalScreenKt3) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_12: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-953521300, false, ComposableSingletonsSuspiciousCallJournalScreenKt4) as Function3<RowScope,Composer,Int, Unit>
    @JvmField
    val lambda_13: Function3<RowScope,Composer,Int, Unit> = composableLambdaInstance(-1986237981, false, ComposableSingletonsSuspiciousCallJournalScreenKt5) as Function3<RowScope,Composer,Int, Unit>
}
