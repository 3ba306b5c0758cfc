package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.TradeInContractCheck
import com.adcentral.client.model.tradeins.TradeinManagerReport
import com.ralrovio.checkin.model.WifiSettings
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class TradeInsScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val utilRepository: UtilRepository
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

    suspend fun onGetManagerCsvData(filter: DateFilter): List<TradeinManagerReport> =
        withContext(Dispatchers.IO) {
            // The organization is read from state at call time.
            tradeInsRepository.getTradeinsReport(
                filter.startDate,
                filter.endDate,
                state.value.organization.id
            )
        }

    suspend fun onGetTradeInsCheckData(): List<TradeInContractCheck> =
        withContext(Dispatchers.IO) {
            tradeInsRepository.getContractChecksByOrganization(state.value.organization.id)
        }

    fun onExportManagerCsv(
        data: List<TradeinManagerReport>,
        checksData: List<TradeInContractCheck>,
        path: String
    ) {
        screenModelScope.launchDefault {
            exportManagerCsvJob(data, path, checksData)
        }
    }

    fun onShowWifiSettings() {
        // Loads stored settings first so the alert opens prefilled.
        refreshWifiSettings()
        showInputWifiAlert()
    }

    fun onSetWifi(ssid: String, password: String, save: Boolean) {
        if (save) {
            setWifi(ssid, password)
        } else {
            // Without saving, the values live only in state, and only when both are non-blank.
            if (ssid.isNotBlank() && password.isNotBlank()) {
                mutableState.update {
                    it.copy(wifiSSID = ssid, wifiPassword = password)
                }
            }
        }
        // The alert closes whether or not anything was applied.
        hideInputWifiAlert()
    }

    fun onContinueWithoutWifi() {
        hideInputWifiAlert()
    }

    private fun refreshWifiSettings() {
        val wifiSettings = utilRepository.getWifiSettings()
        // State changes only when both stored values are non-empty; otherwise earlier SSID and
        // password stay, so the fallbacks to "" never apply.
        if (!wifiSettings.ssid.isNullOrEmpty() && !wifiSettings.password.isNullOrEmpty()) {
            mutableState.update {
                it.copy(
                    wifiSSID = wifiSettings.ssid ?: "",
                    wifiPassword = wifiSettings.password ?: "",
                    isWifiPasswordNeeded = true
                )
            }
        }
    }

    private fun showInputWifiAlert() {
        mutableState.update {
            it.copy(showInputWifiAlert = true)
        }
    }

    private fun hideInputWifiAlert() {
        mutableState.update {
            it.copy(showInputWifiAlert = false)
        }
    }

    private fun setWifi(ssid: String, password: String) {
        // Reads back from the repository, so state shows what was stored rather than the raw
        // input.
        saveWifiSettings(ssid, password)
        refreshWifiSettings()
    }

    private fun saveWifiSettings(ssid: String, password: String) {
        utilRepository.setWifiSettings(
            WifiSettings(
                ssid = ssid,
                password = password
            )
        )
    }

    private fun getCosmeticTestInfo(buyBack: BuyBack): IosDeviceCosmeticTestsInfo? =
        buyBack.testCosmetics?.let {
            Json.decodeFromJsonElement<IosDeviceCosmeticTestsInfo>(it)
        }

    // Splits on commas outside quoted values, trims each field and rejoins them with ", "
    private fun String.splitCsv(): String {
        // Matches runs of unquoted text or quoted values, so commas inside quotes stay; empty
        // fields produce no match and are dropped. Example: `a,, "b,c" ,d` becomes `a, "b,c", d`.
        val pattern = "(?:[^,\"]+|\"(?:\\\\.|[^\"])*\")+".toRegex()
        return pattern.findAll(this)
            .map { it.value.trim() }
            .joinToString(", ")
    }
}
