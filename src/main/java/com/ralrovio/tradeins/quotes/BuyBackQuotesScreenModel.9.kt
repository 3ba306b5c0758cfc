package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.tradeins.SendQuoteRequest
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class BuyBackQuotesScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val eventsMutableFlow: MutableSharedFlow<Events>,
) : StateScreenModel<BuyBackQuotesScreenModel.State>(State()) {

    fun onSaveSmsSettings() {
        launchDefault(screenModelScope) {
            // No stored settings for this store gives a new record with id 0. The copy below
            // overwrites both SMS fields either way.
            val tradeinStoreSettings = tradeInsRepository.getTradeinStoreSettings(
                state.value.store.id
            ) ?: TradeinStoreSettings(
                id = 0,
                storeId = state.value.store.id,
                initialSmsMessage = state.value.initialSms,
                retargetSmsMessage = state.value.retargetSms,
            )

            // copy keeps the existing id and storeId and takes only the two SMS texts from the
            // form.
            tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                tradeinStoreSettings.copy(
                    initialSmsMessage = state.value.initialSms,
                    retargetSmsMessage = state.value.retargetSms,
                )
            )

            eventsMutableFlow.emit(Events.Notification(MR.strings.your_settings_were_updated.localized() + " \uD83C\uDF89", MR.strings.your_changes_were_successfully_saved.localized(), NotificationType.SUCCESS))
        }
    }

    fun sendQuote() {
        launchDefault(screenModelScope) {
            try {
                mutableState.update { it.copy(isSending = true) }
                // Snapshot taken after isSending is set, so the request is built from one
                // consistent state.
                val tmpState = state.value

                // A hidden carrier picker always sends UNLOCKED. Otherwise the user's choice is
                // required, and null skips the send.
                val deviceCarrierMode =
                    if (!state.value.showCarrierComponent) DeviceCarrierModes.UNLOCKED else tmpState.selectedDeviceCarrierMode

                val selectedCustomer = tmpState.selectedCustomer
                val selectedDeviceModel = tmpState.selectedDeviceModel
                val selectedDeviceCapacity = tmpState.selectedDeviceCapacity
                // If any required field is still null, nothing is sent and no notification is
                // emitted, but isSending is still reset below.
                if (selectedCustomer != null && selectedDeviceModel != null && selectedDeviceCapacity != null && deviceCarrierMode != null) {
                    val result = tradeInsRepository.sendQuote(
                        SendQuoteRequest(
                            storeId = tmpState.store.id,
                            customerId = selectedCustomer.id,
                            deviceModelId = selectedDeviceModel.id,
                            deviceModelCapacityId = selectedDeviceCapacity.id,
                            carrier = deviceCarrierMode,
                            estimatedPrice = tmpState.estimatedPrice,
                            status = TradeinQuoteStatuses.INITIAL
                        )
                    )
                    // A null result is treated as a failed send and reported as an error with an
                    // empty description.
                    if (result != null) {
                        eventsMutableFlow.emit(Events.Notification(MR.strings.new_quote_was_sent.localized() + " \uD83C\uDF89", MR.strings.your_lead_was_successfully_saved.localized(), NotificationType.SUCCESS))
                        // Clear the form and reload the quote list from the first page
                        mutableState.update {
                            it.copy(
                                customerSearchQuery = "",
                                selectedCustomer = null,
                                selectedDeviceModel = null,
                                selectedDeviceCapacity = null,
                                selectedDeviceCarrierMode = null,
                                estimatedPrice = 0,
                                quotes = emptyList(),
                                limit = 20,
                                offset = 0
                            )
                        }
                        getTradeinQuotes()
                    } else {
                        eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), "", NotificationType.ERROR))
                    }
                }
                mutableState.update {
                    it.copy(isSending = false)
                }
            }
            catch (e: Exception) {
                // Any exception must also clear isSending, or the form stays in its sending state.
                mutableState.update {
                    it.copy(isSending = false)
                }
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "",
                        NotificationType.ERROR
                    )
                )
            }
        }
    }

    fun onSearch(query: String) {
        // A new query invalidates loaded pages. The list is emptied, endReached cleared and paging
        // reset to offset 0 with 20 per page.
        mutableState.update {
            it.copy(
                searchQuery = query,
                quotes = emptyList(),
                endReached = false,
                limit = 20,
                offset = 0
            )
        }
    }


    /**
     * Passing null clears the selected quote.
     */
    fun onTradeinQuoteDetails(tradeinQuote: TradeinQuote?) {
        mutableState.update {
            it.copy(deviceSelectedQuote = tradeinQuote)
        }
    }


}
