package com.solrodor.deepfakeapp

private const val ACTION_OUTGOING_VERIFICATION_KEEP_ALIVE_START = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_START"
private const val ACTION_OUTGOING_VERIFICATION_KEEP_ALIVE_STOP = "com.solrodor.deepfakeapp.action.OUTGOING_VERIFICATION_KEEP_ALIVE_STOP"
private const val ACTION_SHOW_DIRECT_STATUS = "com.solrodor.deepfakeapp.action.SHOW_DIRECT_STATUS"
/**
 * Matches the 5000 ms literal used for the shadow attestation timeout; changing one without the
 * other makes reported timeout_ms disagree.
 */
private const val ATTESTATION_SHADOW_TIMEOUT_MS = 5000L
private const val EXTRA_OUTGOING_VERIFICATION_KEEP_ALIVE_TOKEN = "verification_keep_alive_token"
private const val OUTGOING_CALL_EVENT_SIGNATURE_VERSION = "OUTGOING_CALL_EVENT_V1"
/**
 * With 750 ms between tries, three submits span at least 1.5 s of waiting.
 */
private const val OUTGOING_PROOF_SUBMIT_MAX_ATTEMPTS = 3
private const val OUTGOING_PROOF_SUBMIT_RETRY_DELAY_MS = 750L
private const val OUTGOING_PROOF_WAIT_DELAY_MS = 1000L
/**
 * 32 waits of 1000 ms bound proof polling to about 32 seconds.
 */
private const val OUTGOING_PROOF_WAIT_MAX_ATTEMPTS = 32
/**
 * Twelve session attempts at 750 ms apart add at least 8.25 s of delay.
 */
private const val OUTGOING_SESSION_MAX_ATTEMPTS = 12
private const val OUTGOING_SESSION_RETRY_DELAY_MS = 750L

object OutgoingVerificationManager
