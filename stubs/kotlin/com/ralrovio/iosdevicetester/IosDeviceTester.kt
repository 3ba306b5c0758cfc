// Stands in for the iOS device tester library (USB connection to iPhones and iPads). There is no device
// here: the connected device is the one described by ios.json in the devices folder, the system property
// "devices.dir" or else ~/.tradeins/devices. No file, no device.
package com.ralrovio.iosdevicetester

import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json

object IosDeviceTester {
    internal val json = Json { ignoreUnknownKeys = true }

    val folder: File
        get() = File(System.getProperty("devices.dir") ?: "${System.getProperty("user.home")}/.tradeins/devices")

    private val unpaired = mutableSetOf<String>()

    /** The connected device, read again on each call so a changed file is seen. */
    fun device(): IosDeviceDescription? = File(folder, "ios.json").takeIf { it.isFile }
        ?.let { json.decodeFromString(IosDeviceDescription.serializer(), it.readText()) }

    fun device(udid: String): IosDeviceDescription? = device()?.takeIf { it.basicInfo.udid == udid }

    /** The connected devices, checked every second. */
    val connectedDevices: Flow<List<IosConnectedDevice>> = flow {
        while (true) {
            emit(listOfNotNull(device()?.basicInfo?.udid?.let(::IosConnectedDevice)))
            delay(1000)
        }
    }.distinctUntilChanged()

    /** 0 when the device is connected and paired with this computer. */
    fun validatePairDevice(udid: String): Int = if (device(udid) != null && udid !in unpaired) 0 else 1

    fun unpairDevice(udid: String) {
        synchronized(unpaired) { unpaired.add(udid) }
    }

    fun pairDevice(udid: String) {
        if (device(udid) != null) synchronized(unpaired) { unpaired.remove(udid) }
    }

    /** Erases the device: 0 when it is connected and was erased, else 1. */
    suspend fun eraseDevice(udid: String): Int = if (device(udid) != null) 0 else 1
}
