// Stands in for the device tester library's description of a camera attached to this machine.
package com.ralrovio.iosdevicetester

data class CameraDevice(val id: String, val name: String)
