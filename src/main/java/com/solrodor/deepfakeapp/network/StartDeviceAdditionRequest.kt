/*
 * Carries the request body as an immutable data class with value equality.
 */
package com.solrodor.deepfakeapp.network

/**
 * Six strings are required; android_id, device_model, sim_hash, subscription_hash and
 * approving_device_id are nullable and default to null.
 */
data class StartDeviceAdditionRequest(
    val device_action_token: String,
    val selected_action: String,
    val device_id: String,
    val public_key: String,
    val android_id: String? = null,
    val device_model: String? = null,
    val device_description: String,
    val phone_number: String,
    val sim_hash: String? = null,
    val subscription_hash: String? = null,
    val approving_device_id: String? = null
)
