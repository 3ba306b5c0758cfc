package com.ralrovio.checkin.model.device

/** The problems that an iOS device's test found. */
data class IosDeviceSummary(
    val hardwareProblems: List<String> = emptyList(),
    val batteryHardwareProblems: List<String> = emptyList(),
)
