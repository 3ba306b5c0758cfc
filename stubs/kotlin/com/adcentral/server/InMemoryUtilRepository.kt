// Stands in for the program's local settings: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.model.PrinterSetting
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.repository.util.UtilRepository

class InMemoryUtilRepository(private val server: AdCentralServer) : UtilRepository {
    override suspend fun getPrinterSettings(): List<PrinterSetting> = synchronized(server) { server.printerSettings.toList() }

    override fun getWifiSettings(): WifiSettings = synchronized(server) { server.wifiSettings }

    override fun setWifiSettings(settings: WifiSettings) = synchronized(server) { server.wifiSettings = settings }
}
