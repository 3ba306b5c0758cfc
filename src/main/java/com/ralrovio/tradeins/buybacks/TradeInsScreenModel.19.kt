package com.ralrovio.tradeins.buybacks

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinPayoutMethods
import com.adcentral.client.model.tradeins.PayoutMethod
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import kotlin.math.roundToInt

class TradeInsScreenModel(
  private val tradeInsRepository: TradeInsRepository,
  private val organizationRepository: OrganizationRepository
) : StateScreenModel<TradeInsScreenModel.State>(State()) {

  /**
   * With no replay, an event emitted while nobody collects is dropped.
   */
  private val eventsMutableFlow = MutableSharedFlow<Events>()

  fun onRequestCredits() {
    if (areCreditsValid()) {
      // The state flips to sent before the request starts, so the screen updates without waiting
      // for the network.
      mutableState.update {
        it.copy(
          isRequestingCredits = false,
          sentRequest = true
        )
      }
      launchDefault(screenModelScope) {
        // The request reads state.value when the coroutine runs, not when the button was pressed.
        tradeInsRepository.requestAdCentralCredits(
          DiagnosticRequestCreditsInfo(
            state.value.user.id,
            state.value.store.verifiedId(),
            state.value.store.organizationId,
            "${state.value.user.firstName} ${state.value.user.lastName}",
            state.value.user.email,
            state.value.store.email,
            state.value.diagnosticCredits,
            state.value.totalCreditsValue,
            state.value.store.name
          )
        )
      }
    } else {
      // Invalid credits only disable the request button; nothing is sent.
      mutableState.update {
        it.copy(isRequestCreditsEnabled = false)
      }
    }
  }

  fun onCreditsChange(value: String) {
    // Empty or non-numeric input gives null and takes the reset branch, which clears the field and
    // shows a zero total.
    val credits = value.toIntOrNull()
    val currencyName = DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
    mutableState.update {
      if (credits != null && value.isNotEmpty()) {
        // Example: 7 credits at a credit value of 1.2345 give 8.6415, and rounding 864.15 gives
        // 864, so the total shows 8.64.
        val total = credits * state.value.creditValue
        // Round the money value to two decimals
        val totalRound = (total * 100.0).roundToInt() / 100.0
        // Zero credits skip the division, so the text stays "0" even when the trade-in cost is
        // also zero.
        val tradeInsConversion = if (credits == 0) {
          "0"
        } else {
          (credits.toDouble() / state.value.tradeInCost).roundToInt().toString()
        }
        it.copy(
          diagnosticCredits = value,
          isRequestCreditsEnabled = true,
          totalCreditsValue = "$currencyName $totalRound",
          areCreditsEnabled = true,
          convertedTradeInsText = " $tradeInsConversion Trade-Ins"
        )
      } else {
        it.copy(
          diagnosticCredits = "",
          totalCreditsValue = "$currencyName 0.00",
          areCreditsEnabled = false,
          convertedTradeInsText = " 0 Trade-Ins"
        )
      }
    }
  }

  fun getAdCentralCredits() {
    launchDefault(screenModelScope) {
      when (val result = organizationRepository.findDiagnosticCredits(
        state.value.store.verifiedId(),
        state.value.store.organizationId
      )) {
        is DiagnosticCreditsResponse.Success -> {
          mutableState.update {
            it.copy(adCentralCredits = result.diagnosticCredits)
          }
        }
        is DiagnosticCreditsResponse.Error -> {
          eventsMutableFlow.emit(
            Events.Notification(
              MR.strings.unexpected_error.localized(),
              result.data?.message ?: "",
              NotificationType.ERROR
            )
          )
        }
      }
    }
  }

  private fun getPayoutMethods() {
    launchDefault(screenModelScope) {
      val result = tradeInsRepository.getPayoutMethods(state.value.store.id)
      // One entry per payout type: the store's configured method, or an empty placeholder
      val payouts = mutableListOf<PayoutMethod>()
      // The list follows the enum's declaration order, with exactly one entry per payout type.
      TradeinPayoutMethods.entries.forEach {
        when (it) {
          TradeinPayoutMethods.VENMO -> {
            // If the server returns several entries of one type, only the first is kept.
            val venmo = result.firstOrNull { x -> x.type == TradeinPayoutMethods.VENMO }
            if (venmo != null) {
              payouts.add(venmo)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.VENMO, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.PAYPAL -> {
            val paypal = result.firstOrNull { x -> x.type == TradeinPayoutMethods.PAYPAL }
            if (paypal != null) {
              payouts.add(paypal)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.PAYPAL, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.CASH_APP -> {
            val cash = result.firstOrNull { x -> x.type == TradeinPayoutMethods.CASH_APP }
            if (cash != null) {
              payouts.add(cash)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.CASH_APP, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.ZELLE -> {
            val zelle = result.firstOrNull { x -> x.type == TradeinPayoutMethods.ZELLE }
            if (zelle != null) {
              payouts.add(zelle)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.ZELLE, details = "", isEnabled = false)
              )
            }
          }
          TradeinPayoutMethods.ACH_TRANSFER -> {
            val ach = result.firstOrNull { x -> x.type == TradeinPayoutMethods.ACH_TRANSFER }
            if (ach != null) {
              payouts.add(ach)
            } else {
              payouts.add(
                PayoutMethod(0, state.value.store.id, TradeinPayoutMethods.ACH_TRANSFER, details = "", isEnabled = false)
              )
            }
          }
        }
      }
      mutableState.update {
        it.copy(payoutMethods = payouts)
      }
    }
  }
}
