/*
 * A local file path with a status that defaults to UPLOADED, and an optional name.
 */
package com.ralrovio.checkin.server.model.device

data class LocalDeviceCheckInFile(
    val filePath: String,
    val status: FileStatus = FileStatus.UPLOADED,
    val fileName: String = "",
)
