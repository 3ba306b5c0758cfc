// Stands in for the program's environment helper: the operating system it runs on.
package com.ralrovio.environment

object Environment {
    val os: OS = System.getProperty("os.name").lowercase().let {
        when {
            it.startsWith("windows") -> OS.WINDOWS
            it.startsWith("mac") -> OS.MAC
            else -> OS.LINUX
        }
    }
}
