package com.ralrovio.checkin.model

import dev.icerock.moko.resources.StringResource

/** An option of a table's tool-bar menu: its key, its id and its text. */
data class TableButtonAdd(
    val type: String,
    val id: Int,
    val title: StringResource,
)
