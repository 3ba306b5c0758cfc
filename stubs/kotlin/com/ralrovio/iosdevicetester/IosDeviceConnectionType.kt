// Stands in for the iOS device tester library: how a device is connected.
package com.ralrovio.iosdevicetester

enum class IosDeviceConnectionType { USB, NETWORK }
