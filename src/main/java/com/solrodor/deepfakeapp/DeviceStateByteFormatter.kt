/*
 * Renders one byte as two lowercase hex digits: 10 gives 0a.
 */
package com.solrodor.deepfakeapp

private fun formatDeviceStateByte(value: Byte): CharSequence =
    String.format("%02x", value)
