package com.ralrovio.tradeins.test

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import java.util.UUID
import kotlin.math.roundToInt

/**
 * State.graphOrderId falls back to a random UUID when the given id is empty, while the
 * graphOrderId property keeps the value as passed.
 */
@StabilityInferred(parameters = 0)
class TestThisDeviceScreenModel(
    val graphOrderId: String,
    sku: String,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(
    TestThisDeviceScreenModel.State(
        graphOrderId = graphOrderId.ifEmpty { UUID.randomUUID().toString() },
        sku = sku
    )
) {
    // With no replay or buffer, events emitted while nothing is collecting are dropped, and emit
    // suspends until current collectors take them.
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    enum class Dialog {
        DeviceDisconnectedWhenReading,
        DeviceNotSupported,
        DeviceMismatch,
        Cancel,
        Credits, AdCoinsSucceedSubmit,
        NotEnoughAdCoins,
        AccountLocksUpdater,
        ImeiCheckerIssue
    }

    fun getCosmeticTest(state: State): IosDeviceCosmeticTestsInfo {

        return when (state.organization.tradeinGradingMode) {
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.STANDARD -> {
                val screenDamageLevel = state.screenDamageLevel?.toIosCosmeticTestResult()
                val backDamageLevel = state.backScreenDamageLevel?.toIosCosmeticTestResult()
                val frameDamageLevel = state.frameDamageLevel?.toIosCosmeticTestResult()
                val cameraDamageLevel = state.cameraDamageLevel?.toIosCosmeticTestResult()

                // Arguments go in screen, frame, camera, back order, not the order of the locals
                // above; an area with no level passes null.
                IosDeviceCosmeticTestsInfo(
                    screenDamageLevel, frameDamageLevel, cameraDamageLevel, backDamageLevel
                )
            }

            // Eco mode reads the separate eco damage fields, so levels set in the other modes are
            // ignored here.
            TradeinGradingModes.ECO_MODE -> {
                val screenDamageLevel = state.screenEcoDamageLevel?.toIosCosmeticTestResult()
                val backDamageLevel = state.backScreenEcoDamageLevel?.toIosCosmeticTestResult()
                val frameDamageLevel = state.frameEcoDamageLevel?.toIosCosmeticTestResult()
                val cameraDamageLevel = state.cameraEcoDamageLevel?.toIosCosmeticTestResult()

                IosDeviceCosmeticTestsInfo(
                    screenDamageLevel, frameDamageLevel, cameraDamageLevel, backDamageLevel
                )
            }
        }
    }

    private fun getAdCentralCredits() {
        launchDefault(screenModelScope) {
            when (val result = organizationRepository.findDiagnosticCredits(
                state.value.store.verifiedId(), state.value.store.organizationId
            )) {
                is DiagnosticCreditsResponse.Success -> {
                    mutableState.update {
                        it.copy(
                            adCentralCredits = result.diagnosticCredits
                        )
                    }
                }

                is DiagnosticCreditsResponse.Error -> {
                    // The message is empty when the error carries no data.
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = result.data?.message ?: "",
                            type = NotificationType.ERROR
                        )
                    )
                }
            }

        }
    }

    // Passing false clears whatever dialog is shown, not only the credits one.
    fun onCreditsClick(open: Boolean) {
        mutableState.update {
            it.copy(showDialog = if (open) Dialog.Credits else null)
        }
    }

    // Returns the credits form to its USD defaults; the "USD 0.00" text matches what
    // onCreditsChange shows for empty input.
    fun onCloseCreditsModal() {
        mutableState.update {
            it.copy(
                creditsRequested = false,
                adCentralCredits = 0,
                diagnosticCredits = "",
                creditValue = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD),
                isTotalCreditsVisible = true,
                totalCreditsValue = "USD 0.00",
                diagnosticCreditsCurrency = DiagnosticCreditsCurrency.USD,
                isTradeInsVisible = false,
                showDialog = null
            )
        }
    }

    // Credits can only be requested in non-zero multiples of 50.
    private fun areCreditsValid(): Boolean {
        // For example "100" passes, while "75", "0" and "abc" fail.
        val convert = state.value.diagnosticCredits.toIntOrNull()
        return convert != null && convert % 50 == 0 && convert != 0
    }

    fun onRequestCredits() {
        // The success dialog opens before the request is sent and does not depend on its outcome.
        if (areCreditsValid()) {
            mutableState.update {
                it.copy(showDialog = Dialog.AdCoinsSucceedSubmit)
            }
            launchDefault(screenModelScope) {
                tradeInsRepository.requestAdCentralCredits(
                    DiagnosticRequestCreditsInfo(
                        userId = state.value.user.id,
                        verifiedId = state.value.store.verifiedId(),
                        organizationId = state.value.store.organizationId,
                        username = "${state.value.user.firstName} ${state.value.user.lastName}",
                        userEmail = state.value.user.email,
                        storeEmail = state.value.store.email,
                        diagnosticCredits = state.value.diagnosticCredits,
                        totalCreditsValue = state.value.totalCreditsValue,
                        storeName = state.value.store.name
                    )
                )
            }
        } else {
            // An invalid amount only hides the total; the dialog stays open.
            mutableState.update {
                it.copy(isTotalCreditsVisible = false)
            }
        }
    }

    fun onCreditsChange(value: String) {
        val delta = value.toIntOrNull()
        val creditCurrencyName =
            DiagnosticCreditsCurrency.getCurrencyName(state.value.diagnosticCreditsCurrency)
        mutableState.update {
            if (delta != null && value.isNotEmpty()) {
                val totalValue = delta * state.value.creditValue
                // Rounds to two decimals, e.g. 12.3456 becomes 1234.56, then 1235, then 12.35.
                val total = (100 * totalValue).roundToInt() / 100.0
                // Zero credits gives "0" directly without dividing by tradeInCost.
                val tradeins = if (delta == 0) {
                    0.toString()
                } else {
                    val totalAmount = delta / state.value.tradeInCost
                    totalAmount.toDouble().roundToInt().toString()
                }
                it.copy(
                    diagnosticCredits = value,
                    isTotalCreditsVisible = true,
                    totalCreditsValue = "$creditCurrencyName $total",
                    isTradeInsVisible = true,
                    tradeInsDiagnosticCredits = " $tradeins Trade-Ins"
                )
            } else {
                // Non-numeric input clears the field and resets the total and trade-in count to
                // zero.
                it.copy(
                    diagnosticCredits = "",
                    totalCreditsValue = "$creditCurrencyName 0.00",
                    isTradeInsVisible = false,
                    tradeInsDiagnosticCredits = " 0 Trade-Ins"
                )
            }
        }
    }

}
