package com.ralrovio.checkin.model

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/** A column of a table: its header text and how its cells are laid out. */
data class TableColumn(
    val title: String = "",
    val width: Dp = 100.dp,
    val align: TableAlign = TableAlign.LEFT,
    val textAlign: TextAlign = TextAlign.Start,
    val fontSize: TextUnit = TextUnit.Unspecified,
)
