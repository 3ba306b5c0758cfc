package com.ralrovio.checkin.model

/** A button of a table's tool bar: its text, what it does, its icon and the icon under the pointer. */
data class TableButtonAdd(
    val label: String = "",
    val action: () -> Unit = {},
    val iconPath: String = "",
    val iconHoverPath: String = iconPath,
)
