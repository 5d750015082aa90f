/*
 * Holds a private handler that accepts a DeviceAdditionEntryContext and ignores it.
 */
package com.solrodor.deepfakeapp.ui

import com.solrodor.deepfakeapp.deviceaddition.DeviceAdditionEntryContext

private val LoginScreenDeviceAdditionEntryHandler: (DeviceAdditionEntryContext) -> Unit = {

}
