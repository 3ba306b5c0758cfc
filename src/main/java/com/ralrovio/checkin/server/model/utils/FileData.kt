package com.ralrovio.checkin.server.model.utils

/** A file that the user picked, read into memory. */
data class FileData(
    val name: String = "",
    val path: String = "",
    val content: ByteArray = ByteArray(0),
    val extension: String = "",
    val sizeMb: Double = 0.0,
)
