package com.solrodor.deepfakeapp.ui

/** No-op callback. */
object UserScreen13EmptyLambda : () -> Unit {
    /**
     * Stateless object; invoking it any number of times has no effect.
     */
    override fun invoke() = Unit
}
