// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.PrologMobileContentResponse

/** An IMEI check: the GSM data, the Prolog carrier data (null when Prolog did not answer). */
data class GsmDataResult(
    val enoughAdCoins: Boolean,
    val gsmResult: GsmV2ContentResponse,
    val prologResult: PrologMobileContentResponse?,
)
