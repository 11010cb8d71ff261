/*
 * Groups the identifying strings of a device: manufacturer, model, Android version, SDK and ABI.
 */
package com.draradex.companion.domain

data class DeviceIdentity(
    val manufacturer: String,
    val model: String,
    val androidVersion: String,
    val sdk: String,
    val abi: String
)
