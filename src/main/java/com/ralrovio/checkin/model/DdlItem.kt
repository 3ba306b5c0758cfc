package com.ralrovio.checkin.model

/** An entry of a drop-down list. */
data class DdlItem<T>(
    val id: T,
    val name: String = "",
)
