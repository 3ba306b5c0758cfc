package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.localization.MR
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableButtonAdd
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.tradeins.test.PopupSections
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class SummaryScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val customerRepository: CustomerRepository,
    private val deviceDataRepository: DeviceDataRepository,
) : StateScreenModel<SummaryScreenModel.State>(State()) {

    /**
     * No replay or buffer is configured, so an event emitted while nothing is collecting is
     * dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    /**
     * This list is always empty.
     */
    val printOptions: List<TableButtonAdd> = listOfNotNull()

    data class TradeInFileData(val fileData: FileData, val image: ImageBitmap)

    fun onFetchBuyBackCustomer() {
        screenModelScope.launchDefault { getCustomer(state.value.buyback.customerId) }
    }

    fun onSummaryPopup(selection: PopupSections?) {
        mutableState.update {
            // Picking the already open section, or passing null, collapses every section, while
            // the popup itself stays shown; any other section replaces the open one.
            it.copy(
                showSummaryPopup = true,
                openedPopupSection = if (it.openedPopupSection == selection || selection == null) null else selection,
            )
        }
    }

    fun onCloseSummaryPopup() {
        mutableState.update { it.copy(showSummaryPopup = false, openedPopupSection = null) }
    }

    private suspend fun getCustomer(customerId: Int) {
        // Ids of zero or below skip the lookup, so the current customer stays as it was.
        if (customerId <= 0) return

        // An error is reported only when it carries a message; otherwise the failure is silent and
        // the customer stays unchanged.
        when (val result = customerRepository.get(customerId)) {
            is CustomerResult.Success -> mutableState.update { it.copy(customer = result.customer) }
            is CustomerResult.Error -> if (result.data?.message != null) eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), result.data?.message ?: "", NotificationType.ERROR))
        }
    }

    fun onEditCustomer() {
        screenModelScope.launchDefault { eventsMutableFlow.emit(Events.OnEditCustomer(state.value.customer.id)) }
    }

    private suspend fun getTest(storeId: Int, testId: Int, tradeInId: Int) {
        val testResult = tradeInsRepository.getTradeInTest(storeId, testId, tradeInId)

        // Tablets are flagged before the test itself is stored
        if (testResult?.deviceType == DeviceTypes.TABLET) {
            mutableState.update { it.copy(isTablet = true) }
        }

        // A manual test is never stored in state, and neither is anything else for it beyond the
        // tablet flag.
        when (testResult) {
            is DeviceTest.IOS -> {
                // Only iOS tests get parts-verification keys; an Android test leaves the previous
                // keys in place.
                val partsVerificationAvailableKeys = deviceDataRepository.partsVerificationAvailableKeys(
                    testResult.devicePartsVerificationInfo.toIOSDataRepository(),
                    testResult.deviceCapabilitiesInfo.toIOSDataRepository()
                )

                mutableState.update {
                    it.copy(
                        test = testResult,
                        partsVerificationAvailableKeys = partsVerificationAvailableKeys,
                    )
                }
            }
            is DeviceTest.Android -> {
                mutableState.update {
                    it.copy(
                        test = testResult,
                    )
                }
            }
            is DeviceTest.Manual -> {}
            null -> eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_load_test.localized(), NotificationType.ERROR))
        }
    }
}
