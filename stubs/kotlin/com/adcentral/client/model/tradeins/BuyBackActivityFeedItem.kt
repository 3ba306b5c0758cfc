// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.tradeins

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** What an entry of a trade-in's activity feed tells. */
@Serializable
sealed class BuyBackActivityFeedItem {
    @Serializable
    data object Created : BuyBackActivityFeedItem()

    @Serializable
    data object Cancelled : BuyBackActivityFeedItem()

    @Serializable
    data object ManagerCancelled : BuyBackActivityFeedItem()

    @Serializable
    data class CustomerInfo(
        val customerName: String,
        val message: String,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class Comment(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerComment(val comment: String, val storeId: Int) : BuyBackActivityFeedItem()

    @Serializable
    data class StatusLog(
        val previousStatus: String,
        val previousStatusColor: Int,
        val newStatus: String,
        val newStatusColor: Int,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerStatusLog(
        val previousStatus: String,
        val previousStatusColor: Int,
        val newStatus: String,
        val newStatusColor: Int,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ShippingDetails(
        val trackingNumber: String,
        val notes: String,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class SoldElseWhere(
        val storeId: Int,
        val soldTo: String,
        val amount: Double,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ManagerOverrideGrading(
        val oldGrade: String,
        val newGrade: String,
        val oldPrice: Double?,
        val newPrice: Double?,
        val ruling: String,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class Photo(
        val id: String,
        val comment: String,
        val images: List<BuyBackImageFile>,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class AdditionalPhotos(
        val storeId: Int,
        val images: List<BuyBackImageFile>,
        val files: List<ContractFile>,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class ContractFiles(val files: List<ContractFile>) : BuyBackActivityFeedItem()

    @Serializable
    data class PurchaseInfo(
        val acceptedPrice: Double,
        val guaranteedPrice: Double,
        val guaranteedPriceUntil: Instant,
        val storeId: Int,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class TradeinCampaign(
        val brand: String,
        val model: String,
        val capacity: String,
        val imei: String?,
        val acceptedPrice: Double,
        val superValue: Double,
        val serialNumber: String?,
    ) : BuyBackActivityFeedItem()

    @Serializable
    data class Quote(
        val merchantId: Int,
        val quoteId: Int,
        val imeiSerialNumber: String,
        val buyBackId: Int,
    ) : BuyBackActivityFeedItem()
}
