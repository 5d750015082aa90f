/*
 * Click action that just forwards each call to onBack.
 */
package com.solrodor.deepfakeapp.ui

class BackClickHandler(
    private val onBack: () -> Unit,
) : () -> Unit {
    override fun invoke() = onBack()
}
