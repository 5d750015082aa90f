/*
 * Lambda that exposes an account's device list as a lazy sequence.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.network.WhatsAppAccountDto

private val CurrentDeviceSequence = { account: WhatsAppAccountDto -> account.devices.asSequence() }
