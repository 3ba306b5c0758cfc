/*
 * Orders TradeinStatusModes values by comparing the results of their getOrder extension, for use
 * in sorting.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.getOrder

class StatusModeComparator : Comparator<TradeinStatusModes> {
    override fun compare(a: TradeinStatusModes, b: TradeinStatusModes): Int {
        // If getOrder returns null for a mode, compareValues puts that mode before any mode with a
        // value.
        return compareValues(a.getOrder(), b.getOrder())
    }
}
