// Stands in for the program's CSV library: writes rows to a CSV file (RFC 4180 quoting).
package com.ralrovio.csv

import java.io.File

object Csv {
    /** Writes [rows] to [path]; 1 when the file was written, 0 when it failed. */
    fun createCSV(path: String, rows: List<List<String>>): Int = try {
        File(path).absoluteFile.parentFile?.mkdirs()
        File(path).writeText(rows.joinToString("\r\n") { row -> row.joinToString(",") { quote(it) } } + "\r\n")
        1
    } catch (e: Exception) {
        0
    }

    private fun quote(value: String): String =
        if (value.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) "\"" + value.replace("\"", "\"\"") + "\"" else value
}
