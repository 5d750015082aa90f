/*
 * Names the nine stages of adding a device, declared from ACTION_SELECTION to TERMINAL.
 */
package com.solrodor.deepfakeapp.deviceaddition

enum class DeviceAdditionStage {
    ACTION_SELECTION,
    DETAILS,
    STARTING,
    WAITING_EMAIL_AUTHORIZATION,
    WAITING_FLASH_CALL,
    WAITING_SECURITY_DELAY,
    FINALIZING,
    COMPLETED,
    TERMINAL,
}
