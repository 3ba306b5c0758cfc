/*
 * Orders status group summaries by the value getOrder gives each one's status, smaller first;
 * equal values compare as equal.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.tradeins.getOrder
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary

class SummaryTradeinsStatusComparator : Comparator<StatusGroupSummary> {
    override fun compare(
        a: StatusGroupSummary,
        b: StatusGroupSummary
    ) = compareValues(
        a.status.getOrder(),
        b.status.getOrder()
    )
}
