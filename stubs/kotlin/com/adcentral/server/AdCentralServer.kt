// Stands in for the AdCentral server: an in-memory store of what the program sends, seeded from
// stubs/resources/adcentral/seed.json. The InMemory*Repository classes answer the program's calls from it.
package com.adcentral.server

import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import kotlinx.coroutines.flow.MutableSharedFlow
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceBrand
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.server.model.device.CheckInDeviceLogsRequest
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.checkin.TableFilter
import com.adcentral.client.model.tradeins.PayoutMethod
import com.adcentral.client.model.tradeins.TradeInCampaign
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinFiscalCode
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.ralrovio.checkin.model.PrinterSetting
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atTime
import kotlinx.datetime.minus
import kotlinx.datetime.toInstant
import kotlinx.datetime.todayIn
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class SeedUser(val id: Int, val uuid: String, val name: String, val email: String)

@Serializable
data class Seed(
    val organizations: List<Organization> = emptyList(),
    val stores: List<Store> = emptyList(),
    val users: List<SeedUser> = emptyList(),
    val customers: List<Customer> = emptyList(),
    val tradeIns: List<SeedTradeIn> = emptyList(),
    val tradeInSettings: List<TradeInSettings> = emptyList(),
    val adCentralOrganizationId: String? = null,
    val devicePrices: List<SeedDevicePrice> = emptyList(),
    val pricingRules: SeedPricingRules = SeedPricingRules(),
    val imeiRecords: List<SeedImeiRecord> = emptyList(),
    val deviceBrands: List<DeviceBrand> = emptyList(),
    val deviceModels: List<DeviceModel> = emptyList(),
    val deviceModelCapacities: List<SeedCapacity> = emptyList(),
    val movilBakPrices: List<SeedMovilBakPrice> = emptyList(),
    val deviceCampaigns: List<SeedDeviceCampaign> = emptyList(),
    val printerSettings: List<PrinterSetting> = emptyList(),
    val unsupportedDevices: List<String> = emptyList(),
    val deviceModelNames: Map<String, String> = emptyMap(),
)

/** A trade-in that the server holds from the start, with its device test, made at noon [daysAgo] days before the start. */
@Serializable
data class SeedTradeIn(val daysAgo: Int = 1, val buyBack: BuyBack, val test: DeviceTest) {
    val createdAt: Instant get() = TimeZone.currentSystemDefault().let { zone ->
        Clock.System.todayIn(zone).minus(daysAgo, DateTimeUnit.DAY).atTime(12, 0).toInstant(zone)
    }
}

/** A device's top price and not-working price for an organization and country. */
@Serializable
data class SeedDevicePrice(
    val organizationId: Int,
    val country: String,
    val brand: String,
    val modelName: String,
    val modelNumber: String = "",
    val capacity: Int,
    val carrierMode: DeviceCarrierModes = DeviceCarrierModes.UNLOCKED,
    val price: Double,
    val notWorkingPrice: Double,
)

/** How a final price follows from the top price: a factor per grade, deductions and the public share. */
@Serializable
data class SeedPricingRules(
    val gradeFactors: Map<TradeinGradingTypes, Double> = emptyMap(),
    val excessiveDamageDeduction: Double = 0.0,
    val notLargeCarrierDeduction: Double = 0.0,
    val missingOemPencilDeduction: Double = 0.0,
    val publicPriceRatio: Double = 1.0,
)

/** What the GSM and Prolog services know of an IMEI. */
@Serializable
data class SeedImeiRecord(
    val imei: String,
    val brandName: String = "",
    val marketingName: String = "",
    val modelName: String = "",
    val blacklistStatus: String = "no",
    val greylistStatus: String = "no",
    val prolog: PrologMobileContentResponse? = null,
)

/** A capacity in which a device model is bought; its prices are the devicePrices of its model and capacity. */
@Serializable
data class SeedCapacity(val id: Int, val deviceModelId: Int, val capacity: Int)

/** A campaign that adds a super value to the trade-in of a device, in an organization and country. */
@Serializable
data class SeedDeviceCampaign(
    val organizationId: Int,
    val country: String,
    val deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
    val id: Int,
    val deviceBrand: String,
    val deviceModel: String,
    val capacity: String,
    val superValue: Double,
    val marketingName: String,
    val imeiValidation: Boolean = false,
    val serialNumberValidation: Boolean = false,
) {
    val campaign get() = TradeinDeviceCampaign(id, deviceBrand, deviceModel, capacity, superValue, marketingName, imeiValidation, serialNumberValidation)
}

class AdCentralServer(seed: Seed = load()) {
    val organizations = seed.organizations.toMutableList()
    val stores = seed.stores.toMutableList()
    val users = seed.users.toMutableList()
    val customers = seed.customers.toMutableList()
    val tradeInSettings = seed.tradeInSettings.toMutableList()
    val adCentralOrganizationId = seed.adCentralOrganizationId
    val buyBacks = seed.tradeIns.map { it.buyBack.copy(createdAt = it.createdAt) }.toMutableList()
    val activityFeeds = mutableListOf<BuyBackActivityFeed>()
    val deviceTests = seed.tradeIns.map { it.test }.toMutableList()
    val userFeedback = mutableListOf<Pair<Int, String>>()
    val devicePrices = seed.devicePrices
    val pricingRules = seed.pricingRules
    val imeiRecords = seed.imeiRecords
    /** The device models not taken in trade (names or model numbers), and the model names by model number. */
    val unsupportedDevices = seed.unsupportedDevices
    val deviceModelNames = seed.deviceModelNames
    val movilBakPrices = seed.movilBakPrices
    val tabletManualTests = mutableListOf<TradeinTabletManualTest>()
    val quotes = mutableListOf<TradeinQuote>()
    val deviceLogs = mutableListOf<CheckInDeviceLogsRequest>()

    /** Diagnostic credits (AdCoins) are bought: nobody has any until a test's own call gives them. */
    val credits = mutableMapOf<Int, Int>()

    private var lastId = 1000
    fun nextId(): Int = synchronized(this) { ++lastId }

    // Saved table filters, contract checks, fiscal codes, payment transactions, payout methods,
    // credit requests (recorded, never granted), signature templates and campaigns.
    val tableFilters = mutableListOf<TableFilter>()
    val contractChecks = mutableListOf<TradeInContractCheck>()
    val fiscalCodes = mutableMapOf<Int, TradeinFiscalCode>()
    val paymentTransactions = mutableMapOf<Int, TradeinPaymentTransaction>()
    val payoutMethods = mutableListOf<PayoutMethod>()
    val creditRequests = mutableListOf<DiagnosticRequestCreditsInfo>()
    val signatureTemplates = mutableMapOf<String, String>()
    val termsSignatures = mutableMapOf<String, String>()
    val campaigns = mutableListOf<TradeInCampaign>()
    val externalDiagnostics = mutableMapOf<Int, DeviceExternalDiagnosticsInfo>()
    /** The machine's settings: the printers chosen in the printing settings and the Wi-Fi. */
    val printerSettings = seed.printerSettings.toMutableList()
    var wifiSettings = WifiSettings()

    // Device models with their brands (by id) and capacities, and each store's quote SMS templates.
    val deviceModels = seed.deviceModels.toMutableList()
    val deviceBrands = seed.deviceBrands.associate { it.id to it.name }.toMutableMap()
    val deviceModelCapacities = seed.deviceModelCapacities.toMutableList()
    val tradeinStoreSettings = mutableListOf<TradeinStoreSettings>()

    // Push messages to the stores, uploaded photos by file id, the IMEIs and serial numbers that
    // campaigns used, and the device campaigns.
    val pushMessages = MutableSharedFlow<Any?>(extraBufferCapacity = 64)
    val buybackImages = mutableMapOf<String, ByteArray>()
    val burnedImeis = mutableSetOf<String>()
    val deviceCampaigns = seed.deviceCampaigns

    companion object {
        val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

        fun load(): Seed = json.decodeFromString(
            Seed.serializer(),
            AdCentralServer::class.java.getResource("/adcentral/seed.json")!!.readText()
        )
    }
}

/** The MovilBak price list of the manual IMEI check: a device's price when working, cracked or not working. */
@Serializable
data class SeedMovilBakPrice(
    val model: String,
    val memory: String,
    val working: Double? = null,
    val cracked: Double? = null,
    val notWorking: Double? = null,
)
