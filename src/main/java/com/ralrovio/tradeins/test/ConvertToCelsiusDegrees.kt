package com.ralrovio.tradeins.test

import java.util.Locale

/** A battery temperature as the tester reports it (hundredths of a degree Celsius) in degrees, one decimal. */
fun convertToCelsiusDegrees(temperature: Double): String = String.format(Locale.US, "%.1f", temperature / 100)
