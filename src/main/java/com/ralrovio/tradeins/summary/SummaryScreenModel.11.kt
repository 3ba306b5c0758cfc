package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.ralrovio.checkin.model.PrintBuybackModel

class SummaryScreenModel(initialState: State) : StateScreenModel<SummaryScreenModel.State>(initialState) {

    /**
     * Builds the print model from the current state. buyback, customer, test and store are
     * captured first, while organization, transaction and settings are read again further down, so
     * those reflect state.value at that later point.
     */
    private suspend fun getPrintModel(formattedDate: String): PrintBuybackModel {
        val buyback = state.value.buyback
        val customer = state.value.customer
        val test = state.value.test
        val store = state.value.store

        // iOS colour names swap underscores for spaces, so "SPACE_GRAY" prints as "SPACE GRAY".
        // Any other or null test prints an empty DeviceBasicInfo.
        val basicInfo = if (test is DeviceTest.Android) {
            test.deviceBasicInfo
        } else if (test is DeviceTest.IOS) {
            test.deviceBasicInfo.copy(
                enclosureColor = test.deviceBasicInfo.enclosureColor?.replace(
                    "_",
                    " "
                )
            )
        } else {
            DeviceBasicInfo()
        }

        val testResults = getResultStatus()

        val receiptCreationMillis = buyback.createdAt
        val guaranteedPriceUntilMillis = buyback.guaranteedPriceUntil

        val contractSignature = getContractSignatureFile()
        // Falls back to an empty string when there is no contract or no signature.
        val contractSignatureBase64 = buyback.contract?.signature ?: ""

        val commitmentSignature = getTermsSignatureFile()
        val contractHtmlParsed = getContractHtml()
        val contractHTML = getTermsHtml()
        // The model's contractHTML field gets the contract HTML, and its contractHTMLParsed field
        // gets the terms HTML.
        val contractHTMLParsed = contractHTML
        val buybackId = buyback.id
        val carrierStatus = buyback.carrierStatus
        val checkedInputs = getTradeinCheckedInputs(buybackId)
        val uncheckedInputs = getTradeinUncheckedInputs(buybackId)
        // Some organizations print on their own template
        val templateName =
            if (state.value.organization.uuid == "7da10993-f911-406a-bb2f-721ef7fd52aa") "Trade-In-Template-Smartphone-Cash.pdf" else
                if (state.value.organization.name.lowercase()
                        .trim() == "clever mobile recycling"
                ) "Trade-In-Template-Clever-Mobile-Recycling.pdf" else "Trade-In-Template.pdf"

        val fiscalCode = getTradeinFiscalCode(buybackId)
        val transaction = state.value.transaction
        val transactionType = transaction?.type
        val additionalDetails = transaction?.additionalDetails
        val tradeinGradingMode = state.value.organization.tradeinGradingMode
        val financed = buyback.isFinanced
        val imeiStatus = buyback.imeiStatus
        // With no trade-in settings, Adcentral services count as off.
        val useAdcentral = state.value.tradeInSettings?.useAdcentralServices ?: false
        val vendorAddress = buyback.vendorAddress
        // Tablets are labelled "IMEI/SN", and everything else "IMEI".
        val imeiLabel = if (state.value.isTablet()) "IMEI/SN" else "IMEI"
        val model = PrintBuybackModel(
            uuid = buyback.uuid,
            pricingDate = formattedDate,
            grade = buyback.grade,
            cost = buyback.cost,
            customer = customer,
            store = store,
            basicInfo = basicInfo,
            testResults = testResults,
            createdAt = receiptCreationMillis,
            guaranteedPriceUntil = guaranteedPriceUntilMillis,
            customerSignatureFile = contractSignature,
            customerSignatureBase64 = contractSignatureBase64,
            commitmentSignature = commitmentSignature,
            contractHTML = contractHtmlParsed,
            contractHTMLParsed = contractHTMLParsed,
            checkedInputs = checkedInputs,
            uncheckedInputs = uncheckedInputs,
            carrierStatus = carrierStatus,
            templateName = templateName,
            fiscalCode = fiscalCode,
            transactionType = transactionType,
            transactionAdditionalDetails = additionalDetails,
            tradeinGradingMode = tradeinGradingMode,
            financed = financed,
            imeiStatus = imeiStatus,
            useAdcentralServices = useAdcentral,
            vendorAddress = vendorAddress,
            imeiLabel = imeiLabel
        )
        return model
    }

}
