/*
 * Fetches the buy-back's customer by id. On failure it posts an error notification on the events
 * flow; on success it copies the customer's details into the screen model's state.
 */
package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.customer.CustomerResult
import kotlinx.coroutines.flow.update

internal class CustomerLoader(
    private val screenModel: BuyBackPurchaseScreenModel,
    private val buyback: BuyBack,
) {
    suspend fun run() {
        val customerResult = screenModel.customerRepository.get(buyback.customerId)

        when (customerResult) {
            is CustomerResult.Error -> {
                // On failure the state is left untouched, and only a localized error notification
                // is emitted.
                screenModel.eventsMutableFlow.emit(
                    BuyBackPurchaseScreenModel.Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_load_customer.localized(),
                        NotificationType.ERROR,
                    ),
                )
            }
            is CustomerResult.Success -> {
                screenModel.mutableState.update {
                    it.copy(
                        customer = customerResult.customer,
                        phoneCode = screenModel.state.value.phoneCode.ifEmpty {
                            customerResult.customer.phoneCode
                        },
                        phoneNumber = screenModel.state.value.phoneNumber.ifEmpty {
                            customerResult.customer.phoneNumber
                        },
                        voucherEmail = customerResult.customer.email ?: "",
                    )
                }
            }
        }
    }
}
