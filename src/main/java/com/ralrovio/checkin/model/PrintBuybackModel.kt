package com.ralrovio.checkin.model

import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import kotlinx.datetime.Instant

/** What a trade-in's bill of sale and its label print. */
data class PrintBuybackModel(
    val id: String = "",
    val pricingDate: String = "",
    val grade: TradeinGradingTypes? = null,
    val cost: Double = 0.0,
    val customer: Customer = Customer(),
    val store: Store = Store(),
    val basicInfo: DeviceBasicInfo = DeviceBasicInfo(),
    val testResults: Map<String, String> = emptyMap(),
    val createdAt: Instant = Instant.DISTANT_PAST,
    val guaranteedPriceUntil: Instant? = null,
    val customerSignatureFile: String? = null,
    val customerSignatureBase64: String = "",
    val commitmentSignature: String? = null,
    val contractHTML: String = "",
    val contractHTMLParsed: String? = null,
    val checkedInputs: List<String> = emptyList(),
    val uncheckedInputs: List<String> = emptyList(),
    val carrierStatus: String = "",
    val templateName: String = "Trade-In-Template.pdf",
    val fiscalCode: String = "",
    val transactionType: TradeinPaymentsTransactionTypes? = null,
    val transactionAdditionalDetails: String? = null,
    val tradeinGradingMode: TradeinGradingModes = TradeinGradingModes.STANDARD,
    val financed: Boolean = false,
    val imeiStatus: String? = null,
    val useAdcentralServices: Boolean = false,
    val vendorAddress: String = "",
    val imeiLabel: String = "IMEI",
    val accountNumber: String = "",
)
