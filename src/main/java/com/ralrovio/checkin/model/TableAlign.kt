/*
 * The horizontal placement of a table column's content: left or center.
 */
package com.ralrovio.checkin.model

enum class TableAlign {
    LEFT, CENTER
}
