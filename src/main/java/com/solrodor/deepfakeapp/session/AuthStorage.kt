package com.solrodor.deepfakeapp.session

import android.content.Context

/** The profile's view of the stored trusted identity. */
class AuthStorage(private val context: Context) {
    fun getTrustedUserId(): String? = AuthRepository.getTrustedUserId(context)
}
