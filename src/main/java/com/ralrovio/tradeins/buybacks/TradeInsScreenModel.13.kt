package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.getDescription
import com.ralrovio.checkin.server.model.tradeins.DeviceGroupSummary
import com.ralrovio.checkin.server.model.tradeins.DeviceModelSummary
import com.ralrovio.checkin.server.model.tradeins.StatusGroupSummary
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class TradeInsScreenModel(
    private val repository: DetailEntityRepository<Organization>,
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    private fun summaryDeviceModel() {
        // Blocks the calling thread until the model list is fetched.
        val deviceModels = runBlocking { dataManager.getModels() }
        // Grouping is case-sensitive, so "iPhone" and "iphone" stay separate rows even though both
        // match the same sortOrder below.
        val batchDevicesModel = mutableState.value.buyBacksSummary.groupBy { it.deviceModel }
        //compare devicemodel in lowercase
        val devicesModel = batchDevicesModel.map { buyBack ->
            DeviceModelSummary(
                model = buyBack.key,
                manufacturer = buyBack.value.first().deviceManufacturer,
                count = buyBack.value.size,
                sortOrder = deviceModels.firstOrNull { it.name.lowercase() == buyBack.key.lowercase() }?.sortOrder
                    ?: 0
            )
        }.sortedWith(compareBy({ it.sortOrder }, { it.model })) //order by sortOrder, model
        mutableState.update { state ->
            state.copy(
                devicesModel = devicesModel,
            )
        }
    }

    private fun summaryDeviceGrading(buybacks: List<BuyBack>) {
        // The when is an expression, so a new grading mode will not compile until it is handled
        // here.
        val buybacksGrade = when (state.value.organization.tradeinGradingMode) {
            TradeinGradingModes.STANDARD -> {
                // Every grade in the chosen set gets a row, even with count 0.
                TradeinGradingTypes.entries.filter { it != TradeinGradingTypes.A_PLUS && it != TradeinGradingTypes.A_MINUS && it != TradeinGradingTypes.B_PLUS && it != TradeinGradingTypes.B_MINUS && it != TradeinGradingTypes.C_PLUS && it != TradeinGradingTypes.C_MINUS && it != TradeinGradingTypes.NOT_WORKING }
                    .map { grade ->
                        DeviceGroupSummary(
                            description = getDescription(
                                grade,
                                state.value.organization.tradeinGradingMode
                            ), count = buybacks.filter {
                                it.grade == grade
                            }.size
                        )
                    }
            }

            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                TradeinGradingTypes.entries.filter { it == TradeinGradingTypes.A_PLUS || it == TradeinGradingTypes.A_MINUS || it == TradeinGradingTypes.B_PLUS || it == TradeinGradingTypes.B_MINUS || it == TradeinGradingTypes.C_PLUS || it == TradeinGradingTypes.C_MINUS || it == TradeinGradingTypes.NOT_WORKING }
                    .map { grade ->
                        DeviceGroupSummary(
                            description = if (grade == TradeinGradingTypes.NOT_WORKING) "DANNI" else getDescription(
                                grade,
                                state.value.organization.tradeinGradingMode
                            ), count = buybacks.filter {
                                it.grade == grade
                            }.size
                        )
                    }
            }
        }
        mutableState.update { state ->
            state.copy(
                devicesGrading = buybacksGrade.sortedBy { it.description }
            )
        }
    }


    private fun summaryTradeinsStatus() {
        // An empty summary yields no groups, so the division below never runs with a zero total; 3
        // of 12 trade-ins gives 25.0.
        val totalSummary = mutableState.value.buyBacksSummary.size
        val tradeinsStatus = mutableState.value.buyBacksSummary.groupBy { it.status }
        val summaryTradeInsStatus = tradeinsStatus.map {
            StatusGroupSummary(
                status = it.key,
                count = it.value.size,
                percentage = it.value.size * 100.0 / totalSummary
            )
        }
        mutableState.update { state ->
            state.copy(
                tradeinsStatus = summaryTradeInsStatus.sortedBy {
                    // The list is ordered by the status's own order value, not by count or name.
                    it.status.order //order by status order
                }
            )
        }
    }

    fun onDownloadPdf(destinationPath: String) {
        downloadPdf(getBuybacksSelected(), destinationPath)
    }

    private fun getBuybacksSelected(): List<BuyBack> {
        // Keeps checkedRows order, drops ids no longer in buyBacks, and repeats a buy-back if its
        // id is checked twice.
        return mutableState.value.checkedRows.mapNotNull { id ->
            mutableState.value.buyBacks.firstOrNull() {
                it.id == id
            }
        }
    }
}
