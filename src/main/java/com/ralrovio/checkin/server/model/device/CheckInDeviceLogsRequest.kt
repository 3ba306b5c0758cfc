/*
 * Request body carrying a named file's text data for one store and order.
 */
package com.ralrovio.checkin.server.model.device

data class CheckInDeviceLogsRequest(
    val store: Int,
    val orderId: Int,
    val fileName: String,
    val data: String,
)
