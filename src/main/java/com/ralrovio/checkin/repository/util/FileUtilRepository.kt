package com.ralrovio.checkin.repository.util

import com.ralrovio.checkin.model.PrinterSetting
import com.ralrovio.checkin.model.WifiSettings
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/** The machine's settings, kept in one JSON file; a missing file means no printers and no Wi-Fi. */
class FileUtilRepository(private val file: File) : UtilRepository {
    @Serializable
    data class Settings(
        val printers: List<PrinterSetting> = emptyList(),
        val wifiSsid: String? = null,
        val wifiPassword: String? = null,
    )

    private val json = Json { ignoreUnknownKeys = true; prettyPrint = true }

    fun read(): Settings = if (file.isFile) json.decodeFromString(Settings.serializer(), file.readText()) else Settings()

    fun write(settings: Settings) {
        file.absoluteFile.parentFile?.mkdirs()
        file.writeText(json.encodeToString(Settings.serializer(), settings))
    }

    override suspend fun getPrinterSettings(): List<PrinterSetting> = read().printers

    override fun getWifiSettings(): WifiSettings = read().let { WifiSettings(it.wifiSsid, it.wifiPassword) }

    override fun setWifiSettings(settings: WifiSettings) = write(read().copy(wifiSsid = settings.ssid, wifiPassword = settings.password))
}
