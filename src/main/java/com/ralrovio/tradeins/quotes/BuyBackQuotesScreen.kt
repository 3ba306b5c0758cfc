/*
 * Turns a device carrier mode into localized text, using one string resource for each mode.
 */
package com.ralrovio.tradeins.quotes

import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.localization.MR

/**
 * With no else branch, a new mode constant stops compiling until it gets a string here.
 */
fun DeviceCarrierModes.translate() = when (this) {
    DeviceCarrierModes.LOCKED -> MR.strings.locked.localized()
    DeviceCarrierModes.UNLOCKED -> MR.strings.unlocked.localized()
}
