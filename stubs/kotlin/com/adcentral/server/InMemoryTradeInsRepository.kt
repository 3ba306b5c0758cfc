// Stands in for the AdCentral server's trade-in API: answers from the in-memory AdCentralServer.
// The calls are grouped in regions: those that several packages of the module share (base), then those of each package.
package com.adcentral.server

import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.Contract
import com.adcentral.client.model.tradeins.ContractFile
import com.adcentral.client.model.tradeins.TradeInCampaign
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.ralrovio.checkin.server.model.push.StorePushMessage
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.gsm.client.BurnImeiRequest
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import com.adcentral.client.model.tradeins.GsmDataResult
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeinPrice
import com.adcentral.client.model.tradeins.TradeinPricingModel
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import kotlinx.datetime.Instant
import kotlinx.serialization.json.encodeToJsonElement
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.ralrovio.checkin.server.model.tradeins.SendQuoteRequest
import kotlinx.datetime.Clock
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInSettings
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.tradein.TradeinDeviceStatuses
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.adcentral.client.model.tradeins.BuyBacksWithTotal
import com.adcentral.client.model.tradeins.PayoutMethod
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinFiscalCode
import com.adcentral.client.model.tradeins.TradeinManagerReport
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.client.model.tradeins.TradeinsPage
import java.io.File
import java.util.Base64
import java.util.UUID
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage

class InMemoryTradeInsRepository(private val server: AdCentralServer) : TradeInsRepository {

    /** Replaces the trade-in with [uuid] by [change] of it; null when there is no such trade-in. */
    private fun updateBuyBack(uuid: String, change: (BuyBack) -> BuyBack): BuyBack? = synchronized(server) {
        val index = server.buyBacks.indexOfFirst { it.uuid == uuid }
        if (index < 0) return null
        withStore(change(server.buyBacks[index]).also { server.buyBacks[index] = it })
    }

    /** [bb] as the server answers it: with its store. */
    private fun withStore(bb: BuyBack): BuyBack =
        synchronized(server) { bb.copy(store = server.stores.firstOrNull { it.id == bb.storeId }) }

    // region base
    override suspend fun getBuyBack(uuid: String): BuyBack? =
        synchronized(server) { server.buyBacks.firstOrNull { it.uuid == uuid }?.let(::withStore) }

    override suspend fun updateBuyBackCustomer(uuid: String, customerId: Int): BuyBack? =
        updateBuyBack(uuid) { it.copy(customerId = customerId) }

    override suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        item: BuyBackActivityFeedItem,
        userId: String,
        storeId: Int,
    ): BuyBackActivityFeed? = synchronized(server) {
        if (server.buyBacks.none { it.id == buybackId }) return null
        BuyBackActivityFeed(UUID.randomUUID().toString(), buybackId, userId, storeId, item, Clock.System.now())
            .also { server.activityFeeds.add(it) }
    }

    override suspend fun getTradeInSettings(organizationId: Int, country: String): TradeInSettings? =
        synchronized(server) {
            server.tradeInSettings.firstOrNull { it.organizationId == organizationId && it.country == country }
        }

    override suspend fun findDeviceTest(testId: Int): DeviceTest? =
        synchronized(server) { server.deviceTests.firstOrNull { it.id == testId } }

    override suspend fun updateBuyBackOfferAccepted(uuid: String): BuyBack? =
        updateBuyBack(uuid) { it.copy(offerAccepted = true) }
    // endregion

    // region buybacks
    override suspend fun updateBuyBackStatus(uuid: String, status: TradeinStatusModes): BuyBack? =
        updateBuyBack(uuid) { it.copy(status = status) }

    /** The trade-ins of [storeIds] created in the range, newest first, that match [query] (id, IMEI, model, customer). */
    private fun matching(storeIds: Collection<Int>, query: String, startDate: Instant, endDate: Instant): List<BuyBack> =
        synchronized(server) {
            server.buyBacks.filter { bb ->
                bb.storeId in storeIds && bb.createdAt in startDate..endDate && (query.isBlank() ||
                    listOf(bb.uuid, bb.imei, bb.deviceModel, server.customers.firstOrNull { it.id == bb.customerId }?.name ?: "")
                        .any { it.contains(query.trim(), ignoreCase = true) })
            }.sortedByDescending { it.createdAt }.map(::withStore)
        }

    private fun storesOf(organizationId: Int): List<Int> =
        synchronized(server) { server.stores.filter { it.organizationId == organizationId }.map { it.id } }

    override suspend fun searchBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
        query: String,
        startDate: Instant,
        endDate: Instant,
        status: List<TradeinStatusModes>?,
        isCampaign: List<Boolean>?,
    ): BuyBacksWithTotal? {
        val rows = matching(listOf(storeId), query, startDate, endDate).filter { bb ->
            (status == null || bb.status in status) &&
                (isCampaign == null || synchronized(server) { server.campaigns.any { it.tradeinId == bb.id } } in isCampaign)
        }
        return BuyBacksWithTotal(rows.drop(offset).take(limit), rows.size)
    }

    /** [deviceStatuses] are not kept by this stand-in, so they select nothing out. */
    override suspend fun getTradeInsByOrganizationId(
        query: String,
        organizationId: Int,
        storeIds: List<Int>,
        deviceStatuses: List<TradeinDeviceStatuses>,
        paymentStatuses: List<TradeinPaymentStatus>,
        statuses: List<String>,
        startDate: Instant,
        endDate: Instant,
        limit: Int,
        offset: Int,
    ): TradeinsPage {
        val rows = matching(storeIds.ifEmpty { storesOf(organizationId) }, query, startDate, endDate).filter { bb ->
            (paymentStatuses.isEmpty() || bb.paymentStatus in paymentStatuses) && (statuses.isEmpty() || bb.status.name in statuses)
        }
        return TradeinsPage(rows.drop(offset).take(limit), rows.size)
    }

    override suspend fun createEmptyBuyback(storeId: Int): BuyBack? = synchronized(server) {
        if (server.stores.none { it.id == storeId }) return null
        BuyBack(id = server.nextId(), uuid = UUID.randomUUID().toString(), storeId = storeId, createdAt = Clock.System.now())
            .also { server.buyBacks.add(it) }.let(::withStore)
    }

    override suspend fun getBuyBacksByDate(storeId: Int, from: Instant, until: Instant): List<BuyBack>? =
        matching(listOf(storeId), "", from, until)

    override suspend fun getBuyBacksByDatePerOrganization(organizationId: Int, from: Instant, until: Instant): List<BuyBack>? =
        matching(storesOf(organizationId), "", from, until)

    override suspend fun getTradeInTest(storeId: Int, testId: Int, buybackId: Int): DeviceTest? = findDeviceTest(testId)

    override fun getExternalDiagnosticTestInfo(buyback: BuyBack): DeviceExternalDiagnosticsInfo? =
        synchronized(server) { server.externalDiagnostics[buyback.id] }

    override fun getCosmeticTestInfo(buyback: BuyBack): IosDeviceCosmeticTestsInfo? =
        buyback.testCosmetics?.let { AdCentralServer.json.decodeFromJsonElement(IosDeviceCosmeticTestsInfo.serializer(), it) }

    override suspend fun getTradeinSignature(dir: String, uuid: String): String? =
        signatureFile(dir, "$uuid-contract.png", getBuyBack(uuid)?.contract?.signature)

    override suspend fun getTradeinTermsSignature(dir: String, uuid: String): String? =
        signatureFile(dir, "$uuid-terms.png", synchronized(server) { server.termsSignatures[uuid] })

    /** Writes a base64 signature image into [dir]; its path, or null when there is no signature. */
    private fun signatureFile(dir: String, name: String, base64: String?): String? = base64?.takeIf { it.isNotBlank() }?.let {
        File(dir, name).apply { parentFile.mkdirs(); writeBytes(Base64.getDecoder().decode(it)) }.path
    }

    override suspend fun getSignatureTemplate(organizationId: Int, countryCode: String, type: TradeinSignatureTypes): String =
        synchronized(server) { server.signatureTemplates["$organizationId/$countryCode/${type.name}"] ?: "" }

    override suspend fun getContractChecks(buybackId: Int): List<TradeInContractCheck> =
        synchronized(server) { server.contractChecks.filter { it.tradeinId == buybackId } }

    override suspend fun getContractChecksByOrganization(organizationId: Int): List<TradeInContractCheck> {
        val stores = storesOf(organizationId)
        return synchronized(server) {
            val ids = server.buyBacks.filter { it.storeId in stores }.map { it.id }.toSet()
            server.contractChecks.filter { it.tradeinId in ids }
        }
    }

    override suspend fun getTradeinFiscalCode(tradeinId: Int): TradeinFiscalCode? =
        synchronized(server) { server.fiscalCodes[tradeinId] }

    override suspend fun getTradeinPaymentsTransaction(storeId: Int, tradeinId: Int): TradeinPaymentTransaction? =
        synchronized(server) { server.paymentTransactions[tradeinId] }

    override suspend fun requestAdCentralCredits(info: DiagnosticRequestCreditsInfo) {
        synchronized(server) { server.creditRequests.add(info) }
    }

    override suspend fun getPayoutMethods(storeId: Int): List<PayoutMethod> =
        synchronized(server) { server.payoutMethods.filter { it.storeId == storeId } }

    /** A store has one payout method of each type: a create for a type that it has replaces that one, keeping its id. */
    override suspend fun createPayoutMethods(payoutMethod: PayoutMethod): PayoutMethod? = synchronized(server) {
        val index = server.payoutMethods.indexOfFirst { it.storeId == payoutMethod.storeId && it.type == payoutMethod.type }
        if (index < 0) payoutMethod.copy(id = server.nextId()).also { server.payoutMethods.add(it) }
        else payoutMethod.copy(id = server.payoutMethods[index].id).also { server.payoutMethods[index] = it }
    }

    override suspend fun updatePayoutMethod(payoutMethod: PayoutMethod): PayoutMethod? = synchronized(server) {
        val index = server.payoutMethods.indexOfFirst { it.id == payoutMethod.id }
        if (index < 0) null else payoutMethod.also { server.payoutMethods[index] = it }
    }

    override suspend fun cancelTradeIn(buybackId: Int, cancelDetail: String): BuyBack? {
        val uuid = synchronized(server) { server.buyBacks.firstOrNull { it.id == buybackId }?.uuid } ?: return null
        return updateBuyBack(uuid) { it.copy(status = TradeinStatusModes.CANCELLED, cancellationDetail = cancelDetail) }
    }

    override suspend fun getTradeinsReport(start: Instant, end: Instant, organizationId: Int): List<TradeinManagerReport> =
        matching(storesOf(organizationId), "", start, end).map { bb ->
            synchronized(server) {
                TradeinManagerReport(
                    tradein = bb,
                    test = server.deviceTests.firstOrNull { it.id == bb.testId },
                    customer = server.customers.firstOrNull { it.id == bb.customerId } ?: Customer(id = bb.customerId),
                    store = server.stores.first { it.id == bb.storeId },
                    fiscalCode = server.fiscalCodes[bb.id],
                    campaign = server.campaigns.firstOrNull { it.tradeinId == bb.id },
                )
            }
        }
    // endregion

    // region quotes
    override suspend fun getTradeinStoreSettings(storeId: Int): TradeinStoreSettings? =
        synchronized(server) { server.tradeinStoreSettings.firstOrNull { it.storeId == storeId } }

    override suspend fun createOrUpdateTradeinQuoteSettings(settings: TradeinStoreSettings): TradeinStoreSettings? =
        synchronized(server) {
            if (server.stores.none { it.id == settings.storeId }) return null
            val index = server.tradeinStoreSettings.indexOfFirst { it.storeId == settings.storeId }
            if (index < 0) {
                settings.copy(id = server.nextId()).also { server.tradeinStoreSettings.add(it) }
            } else {
                settings.copy(id = server.tradeinStoreSettings[index].id).also { server.tradeinStoreSettings[index] = it }
            }
        }

    override suspend fun searchQuotes(
        organizationId: Int,
        query: String,
        statusIds: List<TradeinQuoteStatuses>,
        limit: Int,
        offset: Int,
    ): List<TradeinQuote> = synchronized(server) {
        val q = query.trim()
        server.quotes
            .filter { it.storeId == organizationId && it.status in statusIds }
            .map { quote ->
                quote.copy(
                    customer = server.customers.firstOrNull { it.id == quote.customerId },
                    deviceModel = server.deviceModels.firstOrNull { it.id == quote.deviceModelId },
                )
            }
            .filter { quote ->
                q.isEmpty() || listOf(quote.customer?.name, quote.customer?.phoneNumber, quote.customer?.email, quote.deviceModel?.name)
                    .any { it?.contains(q, ignoreCase = true) == true }
            }
            .sortedByDescending { it.creationTime }
            .drop(offset)
            .take(limit)
    }

    /** The prices (devicePrices) of a model: those of its name, in the organization, for [country] when one is given. */
    private fun pricesOf(deviceModelId: Int, organizationId: Int, country: String? = null): List<SeedDevicePrice> {
        val name = server.deviceModels.firstOrNull { it.id == deviceModelId }?.name ?: return emptyList()
        return server.devicePrices.filter {
            it.organizationId == organizationId && it.modelName == name && (country == null || it.country == country)
        }
    }

    override suspend fun getDeviceModelCapacitiesWithPricing(deviceModelId: Int, organizationId: Int): List<DeviceModelCapacity> =
        synchronized(server) {
            val priced = pricesOf(deviceModelId, organizationId).map { it.capacity }
            server.deviceModelCapacities
                .filter { it.deviceModelId == deviceModelId && it.capacity in priced }
                .map { DeviceModelCapacity(it.id, it.capacity) }
        }

    override suspend fun getTradeinTopPricing(
        countryCode: String,
        organizationId: Int,
        deviceModelId: Int,
        deviceCarrierMode: DeviceCarrierModes?,
        deviceModelCapacityId: Int?,
    ): TradeinPrice? = synchronized(server) {
        val capacity = deviceModelCapacityId?.let { id -> server.deviceModelCapacities.firstOrNull { it.id == id }?.capacity ?: return null }
        pricesOf(deviceModelId, organizationId, countryCode)
            .filter { (deviceCarrierMode == null || it.carrierMode == deviceCarrierMode) && (capacity == null || it.capacity == capacity) }
            .maxOfOrNull { it.price }
            ?.let { TradeinPrice(publicPrice = it.toFloat()) }
    }

    /** Records the quote; null when its store, customer, model or capacity is unknown. */
    override suspend fun sendQuote(request: SendQuoteRequest): TradeinQuote? = synchronized(server) {
        val known = server.stores.any { it.id == request.storeId } &&
            server.customers.any { it.id == request.customerId } &&
            server.deviceModelCapacities.any { it.id == request.deviceModelCapacityId && it.deviceModelId == request.deviceModelId }
        if (!known) return null
        TradeinQuote(
            id = server.nextId(),
            uuid = UUID.randomUUID().toString(),
            customerId = request.customerId,
            deviceModelId = request.deviceModelId,
            status = request.status,
            creationTime = Clock.System.now(),
            storeId = request.storeId,
            deviceModelCapacityId = request.deviceModelCapacityId,
            carrier = request.carrier,
            estimatedPrice = request.estimatedPrice,
        ).also { server.quotes.add(it) }
    }
    // endregion

    // region test
    override suspend fun createTradeInTest(storeId: Int, buyBackId: Int, deviceTest: DeviceTest): Int? = synchronized(server) {
        if (server.buyBacks.none { it.id == buyBackId && it.storeId == storeId }) return null
        server.nextId().also { id ->
            server.deviceTests.add(
                when (deviceTest) {
                    is DeviceTest.IOS -> deviceTest.copy(id = id, storeId = storeId)
                    is DeviceTest.Android -> deviceTest.copy(id = id, storeId = storeId)
                    is DeviceTest.Manual -> deviceTest.copy(id = id, storeId = storeId)
                }
            )
        }
    }

    override suspend fun updateBuyBackTest(uuid: String, testId: Int, deviceReadDateTime: Instant): BuyBack? =
        updateBuyBack(uuid) { it.copy(testId = testId) }

    /** An organization without credits is charged nothing: its credits never go below 0. */
    override suspend fun chargeAdCoins(storeId: Int) = takeCredit(storeId)

    /** Takes one credit from the organization of [storeId]. */
    private fun takeCredit(storeId: Int) = synchronized(server) {
        val organizationId = server.stores.firstOrNull { it.id == storeId }?.organizationId ?: return
        server.credits[organizationId] = ((server.credits[organizationId] ?: 0) - 1).coerceAtLeast(0)
    }

    override suspend fun getFinalPricing(pricingData: PricingData): TradeinPrice? = with(pricingData) {
        val row = synchronized(server) {
            server.devicePrices.firstOrNull {
                it.organizationId == organizationId && it.country == countryCode && it.capacity == capacity &&
                    it.carrierMode == carrierMode && (it.modelName == modelName || it.modelNumber == modelName)
            }
        } ?: return null
        val rules = server.pricingRules
        val factor = rules.gradeFactors[grading] ?: return null
        val deduction = (if (hasExcessiveDamage) rules.excessiveDamageDeduction else 0.0) +
            (if (isNotLargeCarrier) rules.notLargeCarrierDeduction else 0.0) +
            (if (missingOemPencil) rules.missingOemPencilDeduction else 0.0)
        val guaranteed = (row.price * factor * (1 - deduction)).coerceAtLeast(0.0)
        TradeinPrice(guaranteedPrice = guaranteed.toFloat(), publicPrice = (guaranteed * rules.publicPriceRatio).toFloat())
    }

    override suspend fun getTradeInPricingModel(
        organizationId: Int,
        countryCode: String,
        brand: String,
        modelName: String,
        capacity: Int,
        carrierMode: DeviceCarrierModes,
    ): TradeinPricingModel? = synchronized(server) {
        server.devicePrices.firstOrNull {
            it.organizationId == organizationId && it.country == countryCode && it.capacity == capacity &&
                it.carrierMode == carrierMode && it.brand.equals(brand, ignoreCase = true) &&
                (it.modelName == modelName || it.modelNumber == modelName)
        }?.let { TradeinPricingModel(it.price, it.notWorkingPrice) }
    }

    override suspend fun updateDeviceTest(buyBackId: Int, deviceTest: DeviceTest): DeviceTest? = synchronized(server) {
        val index = server.deviceTests.indexOfFirst { it.id == deviceTest.id }
        if (index < 0 || server.buyBacks.none { it.id == buyBackId }) return null
        deviceTest.also { server.deviceTests[index] = it }
    }

    override suspend fun updateBuyBackTestItems(
        buyBackId: String,
        deviceExternalDiagnosticsInfo: DeviceExternalDiagnosticsInfo,
        cosmeticTestsInfo: IosDeviceCosmeticTestsInfo?,
        suggestedPrice: Float,
        serialUdId: String?,
        manufacture: String,
        model: String,
        type: String,
        gradingType: TradeinGradingTypes,
        serialNumber: String?,
        deviceCapacity: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        carrierLockFromApi: String,
        imeiResult: PrologMobileContentResponse?,
        pricing: PricingData?,
        isCarrierLocked: Boolean,
        isCarrierLockStatusDefinedByUser: Boolean,
        haveAnAfterMarketReplacementStep: Boolean?,
        isOriginalOemSPencilIncluded: Boolean?,
        isInContactWithLiquid: Boolean?,
        deviceIsFinanced: Boolean?,
        isFrontRearCameraWorking: Boolean?,
    ): BuyBack? = updateBuyBack(buyBackId) {
        it.copy(
            deviceId = serialUdId,
            deviceManufacturer = manufacture,
            deviceModel = model,
            deviceCapacity = deviceCapacity,
            imei = serialNumber.orEmpty(),
            imeiStatus = imeiStatus,
            imeiHistory = AdCentralServer.json.encodeToJsonElement(imeiHistory),
            prolog = imeiResult?.let { AdCentralServer.json.encodeToJsonElement(it) },
            testCosmetics = cosmeticTestsInfo?.let { AdCentralServer.json.encodeToJsonElement(it) },
            grade = gradingType,
            cost = suggestedPrice.toDouble(),
            carrierStatus = carrierLockFromApi,
            isFinanced = deviceIsFinanced == true,
            haveAnAfterMarketReplacement = haveAnAfterMarketReplacementStep,
        )
    }

    override suspend fun createTradeinTabletManualTest(
        merchantId: Int,
        type: TradeinTabletManualTestTypes,
        buyBackId: Int,
        description: String,
        reduction: Int,
    ): TradeinTabletManualTest? = synchronized(server) {
        if (server.buyBacks.none { it.id == buyBackId }) return null
        TradeinTabletManualTest(server.nextId(), description, reduction, merchantId, buyBackId, type)
            .also { server.tabletManualTests.add(it) }
    }

    override suspend fun getQuotesForCustomer(customerId: Int): List<TradeinQuote>? =
        synchronized(server) { server.quotes.filter { it.customerId == customerId } }

    override suspend fun updateBuyBackTestImei(
        buybackUuid: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        prologResponse: PrologMobileContentResponse?,
        carrierLockStatus: String,
        deviceIsCarrierLock: Boolean?,
        isFinanced: Boolean,
    ): BuyBack? = updateBuyBack(buybackUuid) {
        it.copy(
            imeiHistory = AdCentralServer.json.encodeToJsonElement(imeiHistory),
            imeiStatus = imeiStatus,
            prolog = prologResponse?.let { AdCentralServer.json.encodeToJsonElement(it) },
            carrierStatus = carrierLockStatus,
            isFinanced = isFinanced,
        )
    }

    override suspend fun updateBuyBackTestChecked(buybackUuid: String, start: Instant): BuyBack? =
        updateBuyBack(buybackUuid) { it.copy(testCheckedAt = start) }

    override suspend fun updateBuyBackCancel(buybackUuid: String): BuyBack? =
        updateBuyBack(buybackUuid) { it.copy(status = TradeinStatusModes.CANCELLED) }

    override suspend fun updateBuyBackTestGrade(
        buybackUuid: String,
        suggestedPrice: Float,
        grade: TradeinGradingTypes,
        pricingData: PricingData?,
    ): BuyBack? = updateBuyBack(buybackUuid) { it.copy(grade = grade, cost = suggestedPrice.toDouble()) }

    override suspend fun updateBuyBackTestMade(
        uuid: String,
        serialNumber: String,
        brand: String,
        modelName: String,
        type: String,
        iMei: String,
        iMei2: String,
    ): BuyBack? = updateBuyBack(uuid) { it.copy(deviceId = serialNumber, deviceManufacturer = brand, deviceModel = modelName, imei = iMei) }

    override suspend fun getDeviceGsmData(imeiId: String, organizationId: Int): GsmDataResult? = synchronized(server) {
        val record = server.imeiRecords.firstOrNull { it.imei == imeiId } ?: return null
        val store = server.stores.firstOrNull { it.id == organizationId }
        // A lookup that finds credits takes one; one that finds none takes nothing.
        val enoughAdCoins = (server.credits[store?.organizationId] ?: 0) > 0
        if (enoughAdCoins) takeCredit(organizationId)
        GsmDataResult(
            enoughAdCoins = enoughAdCoins,
            gsmResult = GsmV2ContentResponse(
                deviceId = record.imei,
                brandName = record.brandName,
                marketingName = record.marketingName,
                modelName = record.modelName,
                blacklistStatus = record.blacklistStatus,
                greylistStatus = record.greylistStatus,
            ),
            prologResult = record.prolog,
        )
    }
    // endregion

    // region purchase
    override suspend fun getContractLink(buybackUuid: String): String = "http://localhost/contracts/$buybackUuid"

    override suspend fun getContractByBuybackId(buybackId: Int): Contract? =
        synchronized(server) { server.buyBacks.firstOrNull { it.id == buybackId }?.contract }

    override suspend fun getBuyBackActivityFeeds(buybackId: Int, offset: Int, limit: Int): List<BuyBackActivityFeed>? =
        synchronized(server) { server.activityFeeds.filter { it.buybackId == buybackId }.asReversed().drop(offset).take(limit) }

    override suspend fun sendContract(buybackUuid: String, phoneCode: String, phoneNumber: String): Boolean? {
        val buyBack = getBuyBack(buybackUuid) ?: return false
        if (buyBack.contract?.signed == true) return null
        if (phoneCode.isBlank() || phoneNumber.isBlank()) return false
        updateBuyBack(buybackUuid) {
            it.copy(
                contract = it.contract ?: Contract(id = server.nextId()),
                contractNotifiedAt = Clock.System.now(),
                countryPhoneNotified = phoneCode,
                phoneNotified = phoneNumber,
            )
        }
        server.pushMessages.tryEmit(StorePushMessage.BuyBackPushMessage.SentContract(buybackUuid))
        return true
    }

    /** The customer opens the contract on the phone (the stand-in of the customer's side). */
    fun customerSeesContract(buybackUuid: String) {
        updateBuyBack(buybackUuid) { it.copy(contractSeen = true) } ?: return
        server.pushMessages.tryEmit(StorePushMessage.BuyBackPushMessage.SeenContract(buybackUuid))
    }

    /** The customer signs the contract on the phone (the stand-in of the customer's side). */
    fun customerSignsContract(buybackUuid: String) {
        updateBuyBack(buybackUuid) {
            val contract = it.contract ?: Contract(id = server.nextId())
            it.copy(contract = contract.copy(signed = true, files = listOf(ContractFile("contract-$buybackUuid", "contract.pdf"))))
        } ?: return
        server.pushMessages.tryEmit(StorePushMessage.BuyBackPushMessage.ApprovedContract(buybackUuid))
    }

    /** The customer's side from outside: the folder named by the system property "contracts.dir", else ~/.tradeins/contracts. */
    private val contractsFolder: File
        get() = File(System.getProperty("contracts.dir") ?: "${System.getProperty("user.home")}/.tradeins/contracts")

    /**
     * Reads the contracts folder: a file named after a trade-in (its uuid, in any case) whose contract was sent and
     * is not signed, that says "seen" or "signed", has the customer see (and then sign) the contract, once.
     */
    fun readContractsFolder() {
        val files = contractsFolder.listFiles().orEmpty()
        synchronized(server) {
            server.buyBacks.filter { it.contractNotifiedAt != null && it.contract?.signed != true }.forEach { buyBack ->
                val says = files.firstOrNull { it.name.equals(buyBack.uuid, ignoreCase = true) }?.readText()?.trim()?.lowercase()
                if ((says == "seen" || says == "signed") && !buyBack.contractSeen) customerSeesContract(buyBack.uuid)
                if (says == "signed") customerSignsContract(buyBack.uuid)
            }
        }
    }

    override suspend fun getBuybackImage(fileId: String): ByteArray? = synchronized(server) { server.buybackImages[fileId] }

    /** Replaces the feed entry [id] by [change] of its item; the new entry, or null when there is none. */
    private fun updateFeed(id: String, change: (BuyBackActivityFeedItem) -> BuyBackActivityFeedItem?): BuyBackActivityFeed? =
        synchronized(server) {
            val index = server.activityFeeds.indexOfFirst { it.id == id }
            if (index < 0) return null
            val item = change(server.activityFeeds[index].feedData) ?: return null
            server.activityFeeds[index].copy(feedData = item).also { server.activityFeeds[index] = it }
        }

    private fun storeImage(file: FileData, type: BuybackImageType?): BuyBackImageFile =
        BuyBackImageFile(UUID.randomUUID().toString(), file.name, "image/${file.extension.lowercase()}", type)
            .also { synchronized(server) { server.buybackImages[it.id] = file.content } }

    override suspend fun createBuybackImageUpload(feedId: String, type: BuybackImageType, file: FileData, storeId: Int): BuyBackImageFile? {
        val image = storeImage(file, type)
        updateFeed(feedId) { item ->
            (item as? BuyBackActivityFeedItem.Photo)?.let { it.copy(images = it.images + image) }
        } ?: return null
        return image
    }

    override suspend fun createBuyBackActivityFeedWithoutItem(
        buyBackId: Int,
        employeeId: String,
        storeId: Int,
        item: BuyBackActivityFeedItem.AdditionalPhotos,
    ): String? = createBuyBackActivityFeed(buyBackId, item, employeeId, storeId)?.id

    override suspend fun createAdditionalFileUpload(
        buyBackUuid: String,
        file: FileData,
        fileStoreId: Int,
        contractId: Int?,
        activityId: String,
    ): BuyBackImageFile? {
        val image = storeImage(file, null)
        updateFeed(activityId) { item ->
            (item as? BuyBackActivityFeedItem.AdditionalPhotos)?.let { it.copy(images = it.images + image) }
        } ?: return null
        return image
    }

    override suspend fun searchDeviceCampaigns(
        storeId: Int,
        organizationId: Int,
        countryCode: String,
        brandSlug: String,
        modelSlug: String,
        storageSize: String,
        query: String,
        limit: Int,
        offset: Int,
        deviceType: DeviceTypes,
    ): List<TradeinDeviceCampaign> = synchronized(server) {
        fun slug(text: String) = text.replace(" ", "").lowercase()
        server.deviceCampaigns
            .filter { it.organizationId == organizationId && it.country == countryCode && it.deviceType == deviceType }
            .map { it.campaign }
            .filter { slug(it.deviceBrand) == brandSlug && slug(it.deviceModel) == modelSlug && slug(it.capacity) == storageSize }
            .filter { it.marketingName.contains(query.trim(), ignoreCase = true) }
            .sortedBy { it.id }
            .drop(offset)
            .take(limit)
    }

    override suspend fun updateBuyBackSold(buybackUuid: String, paymentMethod: String, paymentDetails: String?): Int? =
        updateBuyBack(buybackUuid) {
            it.copy(status = TradeinStatusModes.PURCHASED, paymentStatus = TradeinPaymentStatus.PAID, paymentMethod = paymentMethod)
        }?.id

    override suspend fun createTradeInCampaign(campaign: TradeInCampaign): TradeInCampaign? = synchronized(server) {
        if (server.buyBacks.none { it.id == campaign.tradeinId }) return null
        campaign.also { server.campaigns.add(it) }
    }

    override suspend fun onBurnSamsungImei(request: BurnImeiRequest): Boolean? = synchronized(server) {
        server.burnedImeis.add(request.imeiOrSerialNumber)
    }

    override suspend fun createTradeinTransaction(
        storeId: Int,
        buybackId: Int,
        type: TradeinPaymentsTransactionTypes,
        acceptedPrice: Double,
        superValue: Double,
        voucherEmail: String,
        paymentDetails: String,
        buybackUuid: String,
    ): TradeinPaymentTransaction? = synchronized(server) {
        if (server.buyBacks.none { it.id == buybackId && it.uuid == buybackUuid }) return null
        TradeinPaymentTransaction(type, paymentDetails, UUID.randomUUID().toString(), acceptedPrice)
            .also { server.paymentTransactions[buybackId] = it }
    }

    override suspend fun setQuoteAsConverted(
        buybackId: Int,
        deviceModel: DeviceModel?,
        capacity: DeviceModelCapacity?,
        carrier: DeviceCarrierModes?,
    ): Int? = synchronized(server) {
        val buyBack = server.buyBacks.firstOrNull { it.id == buybackId } ?: return null
        var converted = 0
        server.quotes.replaceAll { quote ->
            val matches = quote.customerId == buyBack.customerId && quote.status != TradeinQuoteStatuses.CONVERTED &&
                (deviceModel == null || quote.deviceModelId == deviceModel.id) &&
                (capacity == null || quote.deviceModelCapacityId == capacity.id) &&
                (carrier == null || quote.carrier == carrier)
            if (matches) converted++
            if (matches) quote.copy(status = TradeinQuoteStatuses.CONVERTED) else quote
        }
        converted
    }

    override suspend fun getSamsungImeiStatus(imei: String): Boolean = synchronized(server) {
        imei.isNotBlank() && imei !in server.burnedImeis &&
            server.imeiRecords.none { it.imei == imei && it.blacklistStatus.equals("yes", ignoreCase = true) }
    }

    /** The stand-in reads the formats that the JVM reads; HEIC itself it can't decode. */
    override suspend fun convertHeicFile(base64: String): String {
        val image = ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(base64)))
            ?: throw IllegalArgumentException("The stand-in server can't decode this image")
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(image, "jpeg", it) }
        return Base64.getEncoder().encodeToString(jpeg.toByteArray())
    }

    override suspend fun saveLocalFile(dir: String, name: String, content: ByteArray): String =
        File(dir, name).apply { parentFile.mkdirs(); writeBytes(content) }.path
    // endregion

    // region imei
    override suspend fun updateBuyBackTestImei(
        buyBackUuid: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        prologResponse: PrologMobileContentResponse?,
        screenName: String,
        tradeInItemId: Int?,
        itemUpdate: Boolean?,
    ): BuyBack? = updateBuyBack(buyBackUuid) {
        it.copy(
            imeiHistory = AdCentralServer.json.encodeToJsonElement(imeiHistory),
            imeiStatus = imeiStatus,
            prolog = prologResponse?.let { AdCentralServer.json.encodeToJsonElement(it) },
        )
    }

    /** The MovilBak row of [model] and [memory], compared without case or spaces. */
    private fun movilBakPrice(model: String, memory: String): SeedMovilBakPrice? = synchronized(server) {
        fun String.key() = filterNot { it.isWhitespace() }.lowercase()
        server.movilBakPrices.firstOrNull { it.model.key() == model.key() && it.memory.key() == memory.key() }
    }

    override suspend fun getWorkingMovilBakPrice(model: String, memory: String): Double? = movilBakPrice(model, memory)?.working

    override suspend fun getCrackedMovilBakPrice(model: String, memory: String): Double? = movilBakPrice(model, memory)?.cracked

    override suspend fun getNotWorkingMovilBakPrice(model: String, memory: String): Double? = movilBakPrice(model, memory)?.notWorking

    override suspend fun updateBuyBackTestItemsImei(
        buybackUuid: String,
        offer: Float,
        serialUdId: String,
        brand: String,
        model: String,
        deviceType: String,
        imei: String?,
        color: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        devicePowerOn: Boolean,
        deviceBroken: Boolean,
        prologResponse: PrologMobileContentResponse?,
    ): BuyBack? = updateBuyBack(buybackUuid) {
        it.copy(
            deviceId = serialUdId,
            deviceManufacturer = brand,
            deviceModel = model,
            deviceCapacity = prologResponse?.memory.orEmpty(),
            color = color,
            imei = imei.orEmpty(),
            imeiStatus = imeiStatus,
            imeiHistory = AdCentralServer.json.encodeToJsonElement(imeiHistory),
            prolog = prologResponse?.let { AdCentralServer.json.encodeToJsonElement(it) },
            cost = offer.toDouble(),
        )
    }
    // endregion

    // region summary
    override suspend fun getBuyBackActivityFeedById(activityFeedId: String): BuyBackActivityFeed? =
        synchronized(server) { server.activityFeeds.firstOrNull { it.id == activityFeedId } }

    override suspend fun getBuyBackActivityFeedByPhotoId(activityFeedId: String): BuyBackActivityFeed? =
        synchronized(server) {
            server.activityFeeds.firstOrNull {
                it.id == activityFeedId || (it.feedData as? BuyBackActivityFeedItem.Photo)?.id == activityFeedId
            }
        }

    override suspend fun getContractImage(fileId: String): ByteArray? = synchronized(server) { server.buybackImages[fileId] }

    override suspend fun updateTradeInGrade(buybackId: Int, grade: String, guaranteedPrice: Double?): BuyBack? =
        synchronized(server) { server.buyBacks.firstOrNull { it.id == buybackId } }?.let { found ->
            updateBuyBack(found.uuid) {
                it.copy(grade = TradeinGradingTypes.valueOf(grade), guaranteedPrice = guaranteedPrice ?: it.guaranteedPrice)
            }
        }

    override suspend fun updateTradeInPaymentStatus(buybackId: Int, status: TradeinPaymentStatus): BuyBack? =
        synchronized(server) { server.buyBacks.firstOrNull { it.id == buybackId } }?.let { found ->
            updateBuyBack(found.uuid) { it.copy(paymentStatus = status) }
        }

    override suspend fun getVoucherImage(accessToken: String, transactionId: String): ByteArray? {
        if (transactionId.isBlank()) return null
        val matrix = MultiFormatWriter().encode(transactionId, BarcodeFormat.CODE_128, 400, 100)
        val image = BufferedImage(matrix.width, matrix.height, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until matrix.width) for (y in 0 until matrix.height) image.setRGB(x, y, if (matrix[x, y]) 0 else 0xFFFFFF)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    override suspend fun getTradeinCampaign(buybackId: Int): TradeInCampaign? =
        synchronized(server) { server.campaigns.firstOrNull { it.tradeinId == buybackId } }

    // endregion
}
