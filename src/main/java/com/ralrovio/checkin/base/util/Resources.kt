/*
 * Resolves the temp folder anew on every read. The ralrovio.temp system property wins when set,
 * and the folder is created if it is missing.
 */
package com.ralrovio.checkin.base.util

import java.io.File

/** The program's folders: temp holds the files that it writes before printing or saving them. */
object Resources {
    val temp: String
        get() = File(System.getProperty("ralrovio.temp") ?: File(System.getProperty("java.io.tmpdir"), "ralrovio").path)
            .apply { mkdirs() }.path
}
