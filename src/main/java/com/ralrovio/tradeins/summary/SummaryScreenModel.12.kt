package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.device.test.toDataRepository
import com.ralrovio.checkin.device.toDataRepository
import com.ralrovio.checkin.model.PrintBuyBackVoucherModel
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.VoucherPartner
import com.ralrovio.checkin.model.getFileName
import com.ralrovio.checkin.model.tradeins.getAndroidTestStatus
import com.ralrovio.checkin.model.tradeins.getTestStatus
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.update
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toLocalDateTime
import org.jetbrains.skia.Image

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<SummaryScreenModel.State>(State()) {

    /**
     * This is suspending because it fetches the barcode image and campaign from the repository.
     */
    private suspend fun getVoucherData(formattedDate: String): PrintBuyBackVoucherModel {
        val s = state.value.store
        val cityName = s.city?.name ?: s.cityName
        val storeStateName = s.state?.name ?: s.stateName
        // A null or blank address2 is dropped along with its comma, e.g. "12 Main St,  Springfield
        // IL US 62701".
        val storeCompleteAddress =
            "${s.address}, ${if (s.address2.isNullOrBlank()) "" else "${s.address2}, "}" +
                    " $cityName $storeStateName ${s.country?.name} ${s.postalCode}"
        // This organization's vouchers are issued by Smartphone Cash
        val partnerType = when (state.value.organization.uuid) {
            "7da10993-f911-406a-bb2f-721ef7fd52aa" -> VoucherPartner.SMARTPHONE_CASH
            else -> VoucherPartner.CLEVER_MOBILE_RECYCLING
        }

        return PrintBuyBackVoucherModel(
            customerName = state.value.customer.name,
            transactionId = state.value.transaction!!.transactionId!!,
            transactionDate = formattedDate,
            currencyPrefix = state.value.store.country?.currencyPrefix ?: "$",
            transactionAmount = state.value.transaction!!.amount,
            voucherBarCodeImage = tradeInsRepository.getVoucherImage(
                accessToken = Resources.temp,
                transactionId = state.value.transaction!!.transactionId!!
            ),
            language = state.value.store.language ?: "en",
            storeName = state.value.store.name,
            storeCompleteAddress = storeCompleteAddress,
            campaign = tradeInsRepository.getTradeinCampaign(state.value.buyback.id),
            partnerType = partnerType,
            fileName = getFileName(partnerType)
        )
    }

    private fun getPrintData(): PrintInfoModel {
        val s = state.value.store
        val customer = state.value.customer
        val test = state.value.test
        val orderCreated = state.value.buyback.createdAt.toLocalDateTime(TimeZone.currentSystemDefault())
        // Uses a 12-hour clock with an AM/PM marker, in the system's default locale and time zone.
        val date = SimpleDateFormat("MM/dd/yyyy - hh:mm a", Locale.getDefault()).format(
            Date.from(orderCreated.toInstant(TimeZone.currentSystemDefault()).toJavaInstant())
        )

        return PrintInfoModel(
            date = date,
            customer = customer,
            device = when (test) {
                is DeviceTest.Android -> test.deviceBasicInfo
                is DeviceTest.IOS -> test.deviceBasicInfo
                else -> DeviceBasicInfo()
            },
            store = s,
            orderId = state.value.buyback.uuid,
            paymentMethod = state.value.buyback.paymentMethod,
            price = format2Decimals(state.value.buyback.cost).toString()
        )
    }

    private fun getResultStatus(): Map<String, String> {
        val test = state.value.test
        val externalDiagnosticTests = state.value.externalDiagnosticTests
        val cosmeticTest = state.value.cosmeticTest

        return when (test) {
            is DeviceTest.Android -> {
                state.value.buyback.getAndroidTestStatus(
                    androidTestInfo = test.toDataRepository(),
                    externalDiagnosticsInfo = externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android,
                    cosmeticTest = cosmeticTest,
                    showDiagnostics = true,
                )
            }
            is DeviceTest.IOS -> {
                state.value.buyback.getTestStatus(
                    testInfo = test.toDataRepository(),
                    externalDiagnosticsInfo = externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS,
                    cosmeticTest = cosmeticTest,
                    showDiagnostics = true
                )
            }
            else -> emptyMap()
        }
    }

    fun openShippingDetailsModal() {
        mutableState.update { it.copy(shippingDetailsOpen = true)  }
        // The modal is opened before the last shipping detail is set from the current comments.
        setLastShippingDetail(state.value.comments)
    }

    fun fetchContractImage(feed: BuyBackActivityFeedItem.ContractFiles, feedId: String) {
        screenModelScope.launchDefault {
            // A feed whose images are already in state is not fetched again; the check runs inside
            // the coroutine, on the state at that moment.
            if (state.value.contractImages.containsKey(feedId)) return@launchDefault
            var images = mapOf<String, ImageBitmap?>()
            feed.files.forEach { file ->
                val image = tradeInsRepository.getContractImage(file.id)?.let {
                    Image.makeFromEncoded(it).toComposeImageBitmap()
                }
                // Every file id gets an entry, even when no image bytes come back, in which case
                // the value is null. A repeated file id keeps the last image.
                images = images.plus(file.id to image)
            }
            // Merging inside update keeps images that other fetches stored for other feeds in the
            // meantime.
            mutableState.update { it.copy(contractImages = it.contractImages + (feedId to images)) }
        }
    }
}
