// Stands in for the iOS device tester library: the answer to an activation.
package com.ralrovio.iosdevicetester

/** message names the account the device is linked to when it is activation locked. */
data class IosDeviceActivation(val result: IosDeviceActivationStatus, val message: String)
