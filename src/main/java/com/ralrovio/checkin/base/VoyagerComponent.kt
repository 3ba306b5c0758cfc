package com.ralrovio.checkin.base

/** What the program's frame hands the screens inside it. */
object VoyagerComponent {
    /** Opens the program's settings screens (see [LocalGoToSettings]). */
    class GoToSettings(
        val pushChangeStore: () -> Unit,
        val pushAccountSettings: () -> Unit,
        val pushStatusSettings: () -> Unit,
        val pushPrintingSettings: () -> Unit,
        val pushTerminalSettings: () -> Unit,
    )
}
