/*
 * Holds an optional id, which is null when none is set.
 */
package com.ralrovio.checkin.server.model.device

data class CheckInStatus(
    val id: Int? = null,
)
