// Stands in for the iOS/Android device tester library: results of the tests run on a connected device.
package com.ralrovio.iosdevicetester

enum class IosDeviceActivationStatus { ACTIVATED, ACTIVATION_LOCKED, FAILED }
