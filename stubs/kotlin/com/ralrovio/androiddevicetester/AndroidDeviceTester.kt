// Stands in for the Android device tester library (ADB connection to phones and tablets). There is no
// device here: the connected device is the one described by android.json in the devices folder, the system
// property "devices.dir" or else ~/.tradeins/devices. No file, no device.
package com.ralrovio.androiddevicetester

import com.ralrovio.iosdevicetester.IosDeviceTester
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

object AndroidDeviceTester {
    private val json = Json { ignoreUnknownKeys = true }

    /** The connected device, read again on each call so a changed file is seen. */
    fun device(): AndroidDeviceDescription? = File(IosDeviceTester.folder, "android.json").takeIf { it.isFile }
        ?.let { json.decodeFromString(AndroidDeviceDescription.serializer(), it.readText()) }

    fun device(uuid: String): AndroidDeviceDescription? = device()?.takeIf { it.basicInfo.uuid == uuid }

    /** The connected devices, checked every second. */
    val connectedDevices: Flow<List<AndroidConnectedDevice>> = flow {
        while (true) {
            emit(listOfNotNull(device()?.basicInfo?.uuid?.let(::AndroidConnectedDevice)))
            delay(1000)
        }
    }.distinctUntilChanged()

    private val helpers = mutableSetOf<String>()

    /** 1 when the factory reset helper app is installed on the connected device, else 0. */
    fun helperInstalled(uuid: String): Int = if (device(uuid) != null && synchronized(helpers) { uuid in helpers }) 1 else 0

    fun installHelper(uuid: String) {
        if (device(uuid) != null) synchronized(helpers) { helpers.add(uuid) }
    }

    /** 0 when the helper was installed and is removed now. */
    fun uninstallHelper(uuid: String): Int = if (synchronized(helpers) { helpers.remove(uuid) }) 0 else 1

    /** Starts the helper, which wipes the device once the user confirms there: 0 when it did, and the helper is gone. */
    fun startHelper(uuid: String, osVersion: Int?): Int = if (helperInstalled(uuid) == 1 && uninstallHelper(uuid) == 0) 0 else 1

    fun stopHelper(uuid: String) {}

    fun enterBootloaderDevice(uuid: String) {}
}
