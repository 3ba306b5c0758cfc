/*
 * Reads and writes the settings kept on this machine: the printer list and the Wi-Fi credentials.
 */
package com.ralrovio.checkin.repository.util

import com.ralrovio.checkin.model.PrinterSetting
import com.ralrovio.checkin.model.WifiSettings

/** The settings that this program keeps on the machine: the chosen printers and the Wi-Fi that tested devices join. */
interface UtilRepository {
    /**
     * Only the printer read suspends, so callers need a coroutine for it but not for the Wi-Fi
     * pair.
     */
    suspend fun getPrinterSettings(): List<PrinterSetting>
    fun getWifiSettings(): WifiSettings
    fun setWifiSettings(settings: WifiSettings)
}
