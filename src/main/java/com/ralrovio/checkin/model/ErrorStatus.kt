/*
 * Lists the three error display modes a field can be given.
 */
package com.ralrovio.checkin.model

/** How a field shows its error. */
enum class ErrorStatus {
    NONE, ADAPTIVE, DISABLED
}
