package com.ralrovio.checkin.model

import com.adcentral.client.model.tradeins.TradeInCampaign

/** A trade-in voucher with its bar code. */
data class PrintBuyBackVoucherModel(
    val customerName: String = "",
    val transactionId: String = "",
    val transactionDate: String = "",
    val currencyPrefix: String = "$",
    val transactionAmount: Double = 0.0,
    val voucherBarCodeImage: ByteArray? = null,
    val language: String = "en",
    val storeName: String = "",
    val storeCompleteAddress: String = "",
    val campaign: TradeInCampaign? = null,
    val partnerType: VoucherPartner = VoucherPartner.CLEVER_MOBILE_RECYCLING,
    val fileName: String = getFileName(partnerType),
)
