package com.solrodor.deepfakeapp.ui

// No-op callback.
@JvmField
internal val MyPhonesScreen21Lambda12: () -> Unit = {
    
}
