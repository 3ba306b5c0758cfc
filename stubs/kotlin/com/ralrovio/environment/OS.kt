// Stands in for the program's environment helper: the operating system it runs on.
package com.ralrovio.environment

enum class OS { WINDOWS, MAC, LINUX }
