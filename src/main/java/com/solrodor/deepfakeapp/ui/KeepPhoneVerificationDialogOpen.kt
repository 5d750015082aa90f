package com.solrodor.deepfakeapp.ui

// No-op callback.
@JvmField
internal val KeepPhoneVerificationDialogOpen: () -> Unit = {
    
}
