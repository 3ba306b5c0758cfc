package com.ralrovio.checkin.model.tradeins

/** A step of removing a device's locks. */
data class DeviceLockStep(
    val id: Int = 0,
    val title: String = "",
    val status: Int = 0,
)
