package com.ralrovio.checkin.model.android

/** The problems that an Android device's test found. */
data class AndroidDeviceSummary(
    val hardwareProblems: List<String> = emptyList(),
    val batteryHardwareProblems: List<String> = emptyList(),
)
