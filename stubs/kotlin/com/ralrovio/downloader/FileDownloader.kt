// Stands in for the program's file download helper: reads local files.
package com.ralrovio.downloader

import java.io.File

object FileDownloader {
    /** The file's size in megabytes; 0 when there is no such file. */
    fun getFileSize(path: String): Double = File(path).length() / (1024.0 * 1024.0)

    fun getFileContent(path: String): ByteArray? = File(path).takeIf { it.isFile }?.readBytes()
}
