package com.ralrovio.checkin.repository.util

/** The settings that this program keeps on the machine: the chosen printers and the Wi-Fi that tested devices join. */
interface UtilRepository {
}
