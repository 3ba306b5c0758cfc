/*
 * Covers every trade-in call: reading and creating buy-backs, recording a device test and its
 * pricing, the purchase with contract, photos, campaigns and payment, manual IMEI checks, and the
 * summary screen. Most calls return the updated BuyBack or another nullable result, so each step
 * must treat null as failure. A trade-in is named two ways: by a uuid string on most update calls
 * and by an Int id on feed, contract, fiscal and test calls. `updateBuyBackTestImei` has two
 * overloads, the test one and the manual IMEI one, told apart by their parameters.
 */
package com.ralrovio.checkin.repository.tradeins

import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.tradeins.TradeInCampaign
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.adcentral.client.model.tradeins.Contract
import com.adcentral.client.model.tradeins.TradeinDeviceCampaign
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.gsm.client.BurnImeiRequest
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import com.adcentral.client.model.tradeins.GsmDataResult
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeinPrice
import com.adcentral.client.model.tradeins.TradeinPricingModel
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import kotlinx.datetime.Instant
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.ralrovio.checkin.server.model.tradeins.SendQuoteRequest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradein.TradeinDeviceStatuses
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBacksWithTotal
import com.adcentral.client.model.tradeins.PayoutMethod
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinFiscalCode
import com.adcentral.client.model.tradeins.TradeinManagerReport
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.client.model.tradeins.TradeinsPage

/**
 * The AdCentral server's trade-in calls. A null result means the call failed.
 * The calls are grouped by the screens of the module that use them, the dashboard's under base.
 */
interface TradeInsRepository {
    // region base
    suspend fun getBuyBack(uuid: String): BuyBack?
    suspend fun updateBuyBackCustomer(uuid: String, customerId: Int): BuyBack?
    suspend fun createBuyBackActivityFeed(
        buybackId: Int,
        item: BuyBackActivityFeedItem,
        userId: String,
        storeId: Int,
    ): BuyBackActivityFeed?
    suspend fun getTradeInSettings(organizationId: Int, country: String): TradeInSettings?
    suspend fun findDeviceTest(testId: Int): DeviceTest?
    suspend fun updateBuyBackOfferAccepted(uuid: String): BuyBack?
    // endregion

    // region buybacks
    suspend fun updateBuyBackStatus(uuid: String, status: TradeinStatusModes): BuyBack?
    suspend fun searchBuyBacks(
        storeId: Int,
        offset: Int,
        limit: Int,
        query: String,
        startDate: Instant,
        endDate: Instant,
        status: List<TradeinStatusModes>?,
        isCampaign: List<Boolean>?,
    ): BuyBacksWithTotal?
    suspend fun getTradeInsByOrganizationId(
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
    ): TradeinsPage
    /**
     * Starts a trade-in from a store alone. The date lookups that follow return nullable lists, so
     * a failure (null) differs from an empty range.
     */
    suspend fun createEmptyBuyback(storeId: Int): BuyBack?
    suspend fun getBuyBacksByDate(storeId: Int, from: Instant, until: Instant): List<BuyBack>?
    suspend fun getBuyBacksByDatePerOrganization(organizationId: Int, from: Instant, until: Instant): List<BuyBack>?
    suspend fun getTradeInTest(storeId: Int, testId: Int, buybackId: Int): DeviceTest?
    fun getExternalDiagnosticTestInfo(buyback: BuyBack): DeviceExternalDiagnosticsInfo?
    fun getCosmeticTestInfo(buyback: BuyBack): IosDeviceCosmeticTestsInfo?
    /** Writes the trade-in's contract signature into [dir]; its path, or null when it has none. */
    suspend fun getTradeinSignature(dir: String, uuid: String): String?
    suspend fun getTradeinTermsSignature(dir: String, uuid: String): String?
    suspend fun getSignatureTemplate(organizationId: Int, countryCode: String, type: TradeinSignatureTypes): String
    /**
     * Contract checks come two ways: those saved on one trade-in and the organization's full set.
     * Both return non-null lists.
     */
    suspend fun getContractChecks(buybackId: Int): List<TradeInContractCheck>
    suspend fun getContractChecksByOrganization(organizationId: Int): List<TradeInContractCheck>
    /**
     * The fiscal code and payment transaction are keyed by the trade-in's Int id, and the
     * transaction also needs its store. Both are null on failure.
     */
    suspend fun getTradeinFiscalCode(tradeinId: Int): TradeinFiscalCode?
    suspend fun getTradeinPaymentsTransaction(storeId: Int, tradeinId: Int): TradeinPaymentTransaction?
    suspend fun requestAdCentralCredits(info: DiagnosticRequestCreditsInfo)
    /**
     * The payout method list is non-null, while create and update return null on failure.
     */
    suspend fun getPayoutMethods(storeId: Int): List<PayoutMethod>
    suspend fun createPayoutMethods(payoutMethod: PayoutMethod): PayoutMethod?
    suspend fun updatePayoutMethod(payoutMethod: PayoutMethod): PayoutMethod?
    suspend fun cancelTradeIn(buybackId: Int, cancelDetail: String): BuyBack?
    suspend fun getTradeinsReport(start: Instant, end: Instant, organizationId: Int): List<TradeinManagerReport>
    // endregion

    // region quotes
    suspend fun getTradeinStoreSettings(storeId: Int): TradeinStoreSettings?
    suspend fun createOrUpdateTradeinQuoteSettings(settings: TradeinStoreSettings): TradeinStoreSettings?
    /** The store's quotes in [statusIds] whose customer or device model holds [query], newest first. */
    suspend fun searchQuotes(
        organizationId: Int,
        query: String,
        statusIds: List<TradeinQuoteStatuses>,
        limit: Int,
        offset: Int,
    ): List<TradeinQuote>
    /** The model's capacities that the organization has a price for. */
    suspend fun getDeviceModelCapacitiesWithPricing(deviceModelId: Int, organizationId: Int): List<DeviceModelCapacity>
    /** The best price that the organization pays for the model; a null carrier or capacity matches any. */
    suspend fun getTradeinTopPricing(
        countryCode: String,
        organizationId: Int,
        deviceModelId: Int,
        deviceCarrierMode: DeviceCarrierModes?,
        deviceModelCapacityId: Int?,
    ): TradeinPrice?
    suspend fun sendQuote(request: SendQuoteRequest): TradeinQuote?
    // endregion

    // region test
    /** Saves a device test as the test of a trade-in: its new id, or null when the store has no such trade-in. */
    suspend fun createTradeInTest(storeId: Int, buyBackId: Int, deviceTest: DeviceTest): Int?
    /** Links a saved device test to a trade-in. */
    suspend fun updateBuyBackTest(uuid: String, testId: Int, deviceReadDateTime: Instant): BuyBack?
    /** Takes one diagnostic credit (AdCoin) from the organization of the store, for a device test. */
    suspend fun chargeAdCoins(storeId: Int)
    /** The guaranteed and public price of a graded device, after the deductions the data asks for. */
    suspend fun getFinalPricing(pricingData: PricingData): TradeinPrice?
    suspend fun getTradeInPricingModel(
        organizationId: Int,
        countryCode: String,
        brand: String,
        modelName: String,
        capacity: Int,
        carrierMode: DeviceCarrierModes,
    ): TradeinPricingModel?
    suspend fun updateDeviceTest(buyBackId: Int, deviceTest: DeviceTest): DeviceTest?
    /** Saves the results of a device test on the trade-in. */
    suspend fun updateBuyBackTestItems(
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
    ): BuyBack?
    suspend fun createTradeinTabletManualTest(
        merchantId: Int,
        type: TradeinTabletManualTestTypes,
        buyBackId: Int,
        description: String,
        reduction: Int,
    ): TradeinTabletManualTest?
    suspend fun getQuotesForCustomer(customerId: Int): List<TradeinQuote>?
    suspend fun updateBuyBackTestImei(
        buybackUuid: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        prologResponse: PrologMobileContentResponse?,
        carrierLockStatus: String,
        deviceIsCarrierLock: Boolean?,
        isFinanced: Boolean,
    ): BuyBack?
    suspend fun updateBuyBackTestChecked(buybackUuid: String, start: Instant): BuyBack?
    suspend fun updateBuyBackCancel(buybackUuid: String): BuyBack?
    suspend fun updateBuyBackTestGrade(
        buybackUuid: String,
        suggestedPrice: Float,
        grade: TradeinGradingTypes,
        pricingData: PricingData?,
    ): BuyBack?
    /** Records on the trade-in the device that was read. */
    suspend fun updateBuyBackTestMade(
        uuid: String,
        serialNumber: String,
        brand: String,
        modelName: String,
        type: String,
        iMei: String,
        iMei2: String,
    ): BuyBack?
    /** The GSM and Prolog data of an IMEI; null when the services know nothing of it. */
    suspend fun getDeviceGsmData(imeiId: String, organizationId: Int): GsmDataResult?
    // endregion

    // region purchase
    /** The page where the customer reads and signs the trade-in's contract. */
    suspend fun getContractLink(buybackUuid: String): String
    /**
     * Looks up the contract by Int id, whereas `getContractLink` and `sendContract` take the uuid.
     * `sendContract` separates null (already signed) from false (not sendable).
     */
    suspend fun getContractByBuybackId(buybackId: Int): Contract?
    /** The trade-in's activity feed, newest first. */
    suspend fun getBuyBackActivityFeeds(buybackId: Int, offset: Int, limit: Int): List<BuyBackActivityFeed>?
    /** Sends the contract to the customer's phone: null when it is signed already, false when it can't be sent. */
    suspend fun sendContract(buybackUuid: String, phoneCode: String, phoneNumber: String): Boolean?
    suspend fun getBuybackImage(fileId: String): ByteArray?
    /** Adds a photo to the photo entry [feedId] of the activity feed. */
    suspend fun createBuybackImageUpload(feedId: String, type: BuybackImageType, file: FileData, storeId: Int): BuyBackImageFile?
    /** Adds an entry for files that are uploaded after it; its id, or null. */
    suspend fun createBuyBackActivityFeedWithoutItem(
        buyBackId: Int,
        employeeId: String,
        storeId: Int,
        item: BuyBackActivityFeedItem.AdditionalPhotos,
    ): String?
    suspend fun createAdditionalFileUpload(
        buyBackUuid: String,
        file: FileData,
        fileStoreId: Int,
        contractId: Int?,
        activityId: String,
    ): BuyBackImageFile?
    /** The campaigns of the organization and country for the device, whose name holds [query]. */
    suspend fun searchDeviceCampaigns(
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
    ): List<TradeinDeviceCampaign>
    /** Marks the trade-in purchased and paid; its id, or null. */
    suspend fun updateBuyBackSold(buybackUuid: String, paymentMethod: String, paymentDetails: String?): Int?
    suspend fun createTradeInCampaign(campaign: TradeInCampaign): TradeInCampaign?
    /** Marks the IMEI or serial number as used by a campaign. */
    suspend fun onBurnSamsungImei(request: BurnImeiRequest): Boolean?
    suspend fun createTradeinTransaction(
        storeId: Int,
        buybackId: Int,
        type: TradeinPaymentsTransactionTypes,
        acceptedPrice: Double,
        superValue: Double,
        voucherEmail: String,
        paymentDetails: String,
        buybackUuid: String,
    ): TradeinPaymentTransaction?
    /** Marks the customer's quotes for this device converted; how many were. */
    suspend fun setQuoteAsConverted(
        buybackId: Int,
        deviceModel: DeviceModel?,
        capacity: DeviceModelCapacity?,
        carrier: DeviceCarrierModes?,
    ): Int?
    /** True when the IMEI may take part in a campaign: not blacklisted and not used by one yet. */
    suspend fun getSamsungImeiStatus(imei: String): Boolean
    /** A HEIC image as a JPEG, both Base64. */
    suspend fun convertHeicFile(base64: String): String
    /** Writes [content] into [dir]; the file's path. */
    suspend fun saveLocalFile(dir: String, name: String, content: ByteArray): String
    // endregion

    // region imei
    /** Saves an IMEI check's result on the trade-in, as the manual IMEI check sends it. */
    suspend fun updateBuyBackTestImei(
        buyBackUuid: String,
        imeiHistory: List<ImeiHistory>,
        imeiStatus: String,
        prologResponse: PrologMobileContentResponse?,
        screenName: String,
        tradeInItemId: Int?,
        itemUpdate: Boolean?,
    ): BuyBack?
    /** The MovilBak price list: what a working, cracked or not working device of [model] and [memory] is worth. */
    suspend fun getWorkingMovilBakPrice(model: String, memory: String): Double?
    suspend fun getCrackedMovilBakPrice(model: String, memory: String): Double?
    suspend fun getNotWorkingMovilBakPrice(model: String, memory: String): Double?
    /** Saves the device and the offer of a manual IMEI check on the trade-in. */
    suspend fun updateBuyBackTestItemsImei(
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
    ): BuyBack?
    // endregion

    // region summary
    suspend fun getBuyBackActivityFeedById(activityFeedId: String): BuyBackActivityFeed?
    suspend fun getBuyBackActivityFeedByPhotoId(activityFeedId: String): BuyBackActivityFeed?
    suspend fun getContractImage(fileId: String): ByteArray?
    suspend fun updateTradeInGrade(buybackId: Int, grade: String, guaranteedPrice: Double?): BuyBack?
    suspend fun updateTradeInPaymentStatus(buybackId: Int, status: TradeinPaymentStatus): BuyBack?
    /** The bar code of a voucher's transaction, as a PNG image. */
    suspend fun getVoucherImage(accessToken: String, transactionId: String): ByteArray?
    suspend fun getTradeinCampaign(buybackId: Int): TradeInCampaign?
    // endregion
}
