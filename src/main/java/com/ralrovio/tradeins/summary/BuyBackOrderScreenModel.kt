/*
 * Declares the state and one-off events of a Voyager screen model for a single trade-in order. The
 * initial state is built from the given trade-in's images alone, and every other State field
 * starts at its default. The repositories and the event flow it is given are kept as private
 * fields.
 */
package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Country
import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.util.UtilRepository
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * An order screen model of another screen. Nothing in this module uses it.
 */
class BuyBackOrderScreenModel(
    private val buyBackRepository: BuyBackRepository,
    private val buyBackRequestRepository: BuyBackRequestRepository,
    private val receiptRepository: ReceiptRepository,
    private val invoiceRepository: InvoiceRepository,
    private val userRepository: UserRepository,
    private val storeRepository: StoreRepository,
    private val utilRepository: UtilRepository,
    private val eventsMutableFlow: MutableSharedFlow<Events>,
    private val buyback: BuyBack,
    buyBackIds: List<Int>,
) : StateScreenModel<State>(
    State(
        initialImages = buyback.images,
    )
) {
    /**
     * All fields are val and have defaults, so any change means building a new State. Until one is
     * built, buyback, store and the other fields stay null, false or empty.
     */
    data class State(
        val buyback: BuyBack? = null,
        val store: Store? = null,
        val employee: Employee? = null,
        val bank: BankWithAccounts? = null,
        val allowsPdfDownload: Boolean = false,
        val top: PriceListTop? = null,
        val countries: List<Country>? = null,
        val paymentMethods: List<PaymentMethod> = emptyList(),
        val configurationPrices: List<CompletePriceElement>? = null,
        val initialImages: List<BuyBackImage>? = null,
        val selectedDate: LocalDateTime? = null,
    ) {
        /**
         * STORED trade-ins carry the old order code before the id, so oldOrderCode 12 and id 345
         * give "TRP-12-345". Any other status gives "TRP-345".
         */
        val orderNumber: String
            get() =
                if (buyback?.status == BuyBackStatus.STORED) {
                    "TRP-${buyback.oldOrderCode}-${buyback.id}"
                } else "TRP-${buyback?.id}"
    }

    /**
     * One-off UI events, sent through the shared flow rather than held in State.
     */
    sealed class Events {
        /**
         * Carries the title, message and type of one notification, with a new instance for each
         * event.
         */
        class Notification(
            val title: String,
            val message: String,
            val type: NotificationType,
        ) : Events()

        /**
         * A singleton with no payload, so every emission of it is the same object.
         */
        object OnEditCustomer : Events()
    }

}
