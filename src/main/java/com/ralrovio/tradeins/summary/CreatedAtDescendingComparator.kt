/*
 * Orders feed entries newest first by swapping compareValues arguments; null createdAt sorts last.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.tradeins.BuyBackActivityFeed

internal class CreatedAtDescendingComparator : Comparator<BuyBackActivityFeed> {
    override fun compare(a: BuyBackActivityFeed, b: BuyBackActivityFeed): Int =
        compareValues(b.createdAt, a.createdAt)
}
