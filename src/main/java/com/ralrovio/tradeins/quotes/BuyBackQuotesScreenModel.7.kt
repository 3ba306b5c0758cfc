package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Customer
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BuyBackQuotesScreenModel(
    private val organizationRepository: OrganizationRepository
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    initialState = State()
) {

    /**
     * With no replay or buffer, an event emitted while nothing collects is dropped, and emit waits
     * for active collectors.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    // Keeps customer loads from running concurrently.
    private val customersMutex = Mutex()

    fun onFetchCustomers() {
        screenModelScope.launchDefault {
            // A second fetch waits for the running one to finish instead of being skipped, so
            // loads run one after another.
            customersMutex.withLock {
                getCustomers()
            }
        }
    }

    /**
     * Passing null clears the selection.
     */
    fun onSelectCustomer(customer: Customer?) = mutableState.update {
        it.copy(customer = customer)
    }

    fun onSaveCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            val phoneNumberExists =
                exisitingPhoneNumber(customer.phoneCode, customer.phoneNumber)

            val emailExists = existsCustomerEmail(customer.email)

            // A match on either phone or email stops the save, and nothing is sent to the
            // repository.
            if (phoneNumberExists || emailExists) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.something_went_wrong_oops.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            // A null result leaves the current selection unchanged and emits no event.
            organizationRepository.createCustomer(customer = customer)?.let { createdCustomer ->
                mutableState.update {
                    it.copy(customer = createdCustomer)
                }
            }
        }
    }

    fun onEditCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            val phoneNumberExists =
                exisitingPhoneNumber(customer.phoneCode, customer.phoneNumber)

            val emailExists = existsCustomerEmail(customer.email)

            if (phoneNumberExists || emailExists) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.something_went_wrong_oops.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            organizationRepository.updateCustomer(customer = customer)?.let { updatedCustomer ->
                mutableState.update {
                    it.copy(customer = updatedCustomer)
                }
            }
        }
    }

    fun onEditSelectedCustomer(customer: Customer) {
        screenModelScope.launchDefault {
            // Unlike the other edits, this runs no phone or email check and changes only the
            // selected quote's customer, not state.customer.
            organizationRepository.updateCustomer(customer = customer)?.let { updatedCustomer ->
                mutableState.update {
                    val quote = state.value.selectedTradeinQuote
                    // If no quote is selected, selectedTradeinQuote stays null.
                    it.copy(
                        selectedTradeinQuote = quote?.copy(customer = updatedCustomer),
                    )
                }
            }
        }
    }
}
