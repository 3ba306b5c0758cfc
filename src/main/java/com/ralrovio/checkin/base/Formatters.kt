package com.ralrovio.checkin.base

import java.util.Locale

/** The number with two decimals, as prices are shown. */
fun Number.format2Decimals(): String = String.format(Locale.US, "%.2f", toDouble())
