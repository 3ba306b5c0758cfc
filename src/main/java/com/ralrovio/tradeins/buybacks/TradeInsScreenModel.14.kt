package com.ralrovio.tradeins.buybacks

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.checkin.base.formatBasic
import com.ralrovio.checkin.base.formatDayMonthYear
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.model.PrintBuybackModel
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.pdf.Pdf

@StabilityInferred(parameters = 0)
class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    private suspend fun createBuybackPdf(
        buyback: BuyBack,
        pdfPath: String? = null,
    ) {
        var isTeamViewer = false
        // Italian stores print day-month-year dates.
        val formattedDate =
            if (state.value.store.country?.code == "IT") {
                formatDayMonthYear(buyback.createdAt)
            } else {
                formatBasic(buyback.createdAt)
            }


        val customer = getCustomer(buyback.customerId)


        val test = tradeInsRepository.getTradeInTest(
            state.value.store.id,
            buyback.testId,
            buyback.id
        )
        val device = when (test) {
            is DeviceTest.IOS -> {
                // Only iOS colors are normalized, for example "SPACE_GRAY" becomes "SPACE GRAY".
                test.deviceBasicInfo.copy(enclosureColor = test.deviceBasicInfo.enclosureColor?.replace("_", " "))
            }

            is DeviceTest.Android -> {
                test.deviceBasicInfo
            }

            else -> null
        }
        val transaction = getTradeinTransaction(buyback.id)

        // Stores without a country read the "US" settings.
        val settings = tradeInsRepository.getTradeInSettings(
            organizationId = state.value.organization.id,
            country = state.value.store.country?.code ?: "US"
        )
        // Tablets switch the printed label from "IMEI" to "IMEI/SN". This second lookup uses the
        // buyback's own store id, not the selected store.
        if (tradeInsRepository.getTradeInTest(
                buyback.storeId,
                buyback.testId,
                buyback.id
            )?.deviceType == DeviceTypes.TABLET
        ) {
            isTeamViewer = true
        }

        // When the test is null or neither iOS nor Android, no PDF is written and the call returns
        // without error.
        device?.let {
            // The template is chosen by exact organization uuid first, then by organization name
            // ignoring case and outer spaces, else the default. A null settings turns off 18-digit
            // mode, and a missing contract gives an empty signature string.
            val data = PrintBuybackModel(
                id = buyback.uuid.uppercase(),
                date = formattedDate,
                grade = buyback.grade,
                amount = buyback.cost,
                customer = customer,
                store = state.value.store,
                deviceData = device,
                signatureContract = getContractSignatureFile(buyback.uuid),
                signatureContractBase64 = buyback.contract?.signature ?: "",
                signatureTerms = getTermsSignatureFile(buyback.uuid),
                contract = getContractHtml(),
                terms = getTermsHtml(),
                checkedInputs = getTradeinCheckedInputs(buyback.id),
                uncheckedInputs = getTradeinUncheckedInputs(buyback.id),
                tradeinType = buyback.carrierStatus,
                pdfTemplate = if (state.value.organization.uuid == "7da10993-f911-406a-bb2f-721ef7fd52aa") {
                    "Trade-In-Template-Smartphone-Cash.pdf"
                } else if (state.value.organization.name.lowercase().trim() == "clever mobile recycling") {
                    "Trade-In-Template-Clever-Mobile-Recycling.pdf"
                } else {
                    "Trade-In-Template.pdf"
                },
                fiscalCode = getTradeinFiscalCode(buyback.id),
                paymentTransactionType = transaction?.type,
                id2 = transaction?.additionalDetails,
                tradeinGradingMode = state.value.organization.tradeinGradingMode,
                useTeamViewer18Digits = settings?.useAdcentralServices ?: false,
                supplierAddress = buyback.vendorAddress,
                imeiLabel = if (isTeamViewer) "IMEI/SN" else "IMEI"
            )
            // The default file name uses the uppercased uuid, in the temp folder.
            Pdf.createBuybackPDF(pdfPath ?: "${Resources.temp}/Trade-In-${data.id}.pdf", data)
        }
    }

}
