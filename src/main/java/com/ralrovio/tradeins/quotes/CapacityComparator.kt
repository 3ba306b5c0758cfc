/*
 * Orders device model capacities ascending by their capacity value, for use in sorting.
 */
package com.ralrovio.tradeins.quotes

import com.adcentral.client.model.device.DeviceModelCapacity

import java.util.Comparator

class CapacityComparator<T: DeviceModelCapacity> : Comparator<T> {

    override fun compare(o1: T, o2: T): Int {
        return o1.capacity.compareTo(o2.capacity)
    }

}
