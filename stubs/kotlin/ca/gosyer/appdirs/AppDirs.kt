// Stands in for the AppDirs library: the folder where an application keeps its user data
// (~/.local/share/<app> on Linux, ~/Library/Application Support/<app> on macOS, %APPDATA%\<app> on Windows).
package ca.gosyer.appdirs

import java.io.File

class AppDirs(private val appName: String) {
    fun getUserDataDir(): String {
        val home = System.getProperty("user.home")
        val os = System.getProperty("os.name").lowercase()
        return when {
            os.startsWith("windows") -> File(System.getenv("APPDATA") ?: "$home\\AppData\\Roaming", appName).path
            os.startsWith("mac") -> "$home/Library/Application Support/$appName"
            else -> "${System.getenv("XDG_DATA_HOME") ?: "$home/.local/share"}/$appName"
        }
    }
}
