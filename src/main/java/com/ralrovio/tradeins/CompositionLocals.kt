/*
 * Makes the trade-ins repository available to composables; reading it with no provider throws an
 * error.
 */
package com.ralrovio.tradeins

import androidx.compose.runtime.staticCompositionLocalOf
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository

val LocalTradeInsRepository = staticCompositionLocalOf<TradeInsRepository> {
    error("Not Provided")
}
