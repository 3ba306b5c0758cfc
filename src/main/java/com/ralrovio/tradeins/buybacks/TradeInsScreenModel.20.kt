package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinPayoutMethods
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

class TradeInsScreenModel : StateScreenModel<TradeInsScreenModel.State>(initialState = State()) {

    private val eventsMutableFlow = MutableSharedFlow<Events>()

    fun onEditPayoutMethods(value: Boolean) {
        mutableState.update {
            it.copy(isEditingPayoutMethods = value)
        }
        validatePayoutMethod()
    }

    // Payout methods are valid when at least one is filled in and, if ACH is among them,
    // the ACH entry has both an account number and an account user.
    private fun validatePayoutMethod() {
        val payoutMethods = state.value.payoutMethods
        // Only a non-blank account user counts as filled in; the account number is checked for ACH
        // alone.
        val payoutMethod = payoutMethods.filter({ payoutMethod -> payoutMethod.accountUser.isNotBlank()  })
        if (payoutMethod.isNotEmpty()) {
            // ACH is looked up among filled entries only, so an ACH entry with a blank user is
            // ignored when another method is filled.
            val achMethod = payoutMethod.find({ it.type == TradeinPayoutMethods.ACH_TRANSFER })
            if (achMethod != null){
                if (achMethod.accountNumber.isNullOrBlank().not() && achMethod.accountUser.isNotBlank()){
                    mutableState.update {
                        it.copy(isAchValid = true)
                    }
                } else {
                    mutableState.update {
                        it.copy(isAchValid = false)
                    }
                }
            } else {
                mutableState.update {
                    it.copy(isAchValid = true)
                }
            }
        } else {
            mutableState.update {
                it.copy(isAchValid = false)
            }
        }
    }

    fun onChangePayoutMethod(user: String, number: String? = null, type: TradeinPayoutMethods) {
        val payoutMethod = state.value.payoutMethods.find { it.type == type }
        // An unknown type leaves the list unchanged, but validation still runs.
        payoutMethod?.let { method ->
            mutableState.update {
                it.copy(payoutMethods = state.value.payoutMethods.map { item ->
                    if (item.type == type) method.copy(
                        accountUser = user,
                        accountNumber = number
                    ) else item
                })
            }
        }
        validatePayoutMethod()
    }

    fun setPayoutMethodAsDefault(type: TradeinPayoutMethods) {
        val payoutMethod = state.value.payoutMethods.find { it.type == type }
        payoutMethod?.let { method ->
            mutableState.update {
                it.copy(payoutMethods = state.value.payoutMethods.map { item ->
                    if (item.type == type) method.copy(isDefault = true) else item.copy(isDefault = false)
                })
            }
        }
    }

    fun sendAlert(title: String, message: String, type: NotificationType) {
        // Emitting with no collector drops the event, since the flow has no replay or buffer.
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(Events.Notification(title, message, type))
        }
    }

}
