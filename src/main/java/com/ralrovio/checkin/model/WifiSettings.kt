package com.ralrovio.checkin.model

/** The Wi-Fi network that tested devices join. */
data class WifiSettings(
    val ssid: String? = null,
    val password: String? = null,
)
