package com.ralrovio.tradeins.summary

import com.ralrovio.iosdevicetester.CameraDevice

/**
 * Orders camera devices by their name.
 */
internal class CameraDeviceNameComparator : Comparator<CameraDevice> {
  /**
   * Natural ordering of names via compareValues; null names sort first.
   */
  override fun compare(a: CameraDevice, b: CameraDevice): Int = compareValues(a.name, b.name)
}
