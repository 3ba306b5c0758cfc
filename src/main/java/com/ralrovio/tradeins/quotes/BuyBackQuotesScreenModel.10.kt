package com.ralrovio.tradeins.quotes

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import java.util.Locale
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

@StabilityInferred(parameters = 0)
class BuyBackQuotesScreenModel(
    private val tradeInsRepository: TradeInsRepository,
    private val deviceRepository: DeviceRepository,
    private val customerRepository: CustomerRepository,
    initialState: State,
) : StateScreenModel<BuyBackQuotesScreenModel.State>(initialState) {

    /**
     * No replay, so events emitted while nothing collects are lost.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    // Guards paging so only one model fetch runs at a time
    private val modelMutex = Mutex()

    fun onTradeinNow(quote: TradeinQuote) {
        screenModelScope.launchDefault {
            val buyBack = tradeInsRepository
                .createEmptyBuyback(state.value.store.id)
            // A failed creation only raises an error notification.
            if (buyBack == null) {
                val title = MR.strings
                    .unexpected_error

                val message = MR.strings
                    .something_went_wrong_oops
                eventsMutableFlow.emit(
                    Events.Notification(
                        title.localized(),
                        message.localized(),
                        NotificationType.ERROR,
                    )
                )
            } else {
                tradeInsRepository.updateBuyBackCustomer(buyBack.uuid, quote.customerId)
                // If the model or its brand is not found, no event is emitted, though the buyback
                // was already created and given the customer.
                deviceRepository.getDeviceModel(quote.deviceModelId)?.let { deviceModel ->
                    deviceRepository.getDeviceBrand(deviceModel.brandId)?.let { brand ->
                        val type = deviceModel.type
                        val testType = when {
                            // Locale.ROOT keeps the lowercase match independent of the device
                            // locale; every other brand maps to ANDROID.
                            brand.name.lowercase(Locale.ROOT) == "apple" -> DeviceTestTypes.IOS

                            else -> DeviceTestTypes.ANDROID
                        }

                        eventsMutableFlow.emit(
                            Events.TradeInNow(
                                buyBack, type, testType
                            )
                        )
                    }
                }

            }
        }
    }

    fun openQuotesTutorial() {
        screenModelScope.launchDefault {
            runQuotesTutorial()
        }
    }


    fun onFetchMoreModels() {
        screenModelScope.launchDefault {
            // Skip the request if a fetch is already in progress
            if (modelMutex.tryLock()) {
                try {
                    // Offset becomes the number of models already loaded, so the next page starts
                    // after them; with 40 loaded, the fetch asks from offset 40.
                    mutableState.update {
                        it.copy(
                            offset = state.value.deviceModels.size
                        )
                    }
                    getDeviceModels()
                } finally {
                    // Unlocking in finally keeps a failed fetch from leaving the mutex held, which
                    // would block all later paging.
                    modelMutex.unlock()
                }
            }
        }
    }

    /**
     * Clears loaded models and paging back to the first page; this does not fetch by itself.
     */
    fun onSearchModels(query: String) {
        mutableState.update {
            it.copy(
                deviceModels = emptyList(),
                limit = 20,
                offset = 0,
                query = query
            )
        }
    }

    suspend fun exisitingPhoneNumber(
        phoneCode: String,
        phoneNumber: String,
    ): Boolean = coroutineScope {
        // The selected customer's own number is not a duplicate; with no selected customer this is
        // false and the repository decides.
        val isOnSelectedCustomer = state.value.selectedCustomer?.let { 
            it.phoneCode == phoneCode && it.phoneNumber == phoneNumber  
        } ?: false 
        val duplicated = if (isOnSelectedCustomer) {
            false
        } else {
            customerRepository.existsCustomerPhoneNumber(
                store = state.value.store.id,
                phoneCode = phoneCode,
                phone = phoneNumber
            )
        }

        mutableState.update {
            it.copy(
                isPhoneNumberDuplicated = duplicated
            )
        }

        duplicated
    }

    suspend fun existsCustomerEmail(email: String?): Boolean = coroutineScope {
        val isOnSelectedCustomer = state.value.selectedCustomer?.let {
            it.email == email
        } ?: false
        // A null or blank email never counts as duplicated and skips the repository call.
        val duplicated = if (email.isNullOrBlank() || isOnSelectedCustomer) {
            false
        } else {
            customerRepository.existsCustomerEmail(state.value.store.id, email)
        }

        mutableState.update {
            it.copy(
                isDuplicatedCustomer = duplicated
            )
        }

        duplicated
    }

    fun resetInfoDuplicated() {
        mutableState.update {
            it.copy(
                isPhoneNumberDuplicated = false,
                isDuplicatedCustomer = false
            )
        }
    }
}
