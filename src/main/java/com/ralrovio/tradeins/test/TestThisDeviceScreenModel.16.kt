package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.gsm.client.PrologServiceStatusResponse
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update
import java.util.Locale

class TestThisDeviceScreenModel(
    private val deviceId: String,
    private val tradeInsRepository: TradeInsRepository,
    private val deviceDataRepository: DeviceDataRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State(deviceId = deviceId)) {

    /**
     * No replay or buffer is set, so an event emitted while nothing collects is dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()

    enum class Dialog {
        DeviceDisconnectedWhenReading, DeviceNotSupported, DeviceMismatch, Cancel, Credits, AdCoinsSucceedSubmit, NotEnoughAdCoins, AccountLocksUpdater, ImeiCheckerIssue
    }


    private fun getGSMImeiStatus(
        blackListStatus: String?,
        greyListStatus: String?,
        imeiHistory: List<ImeiHistory>?,
        prologResponse: PrologMobileContentResponse?,
        prologStatus: PrologServiceStatusResponse?
    ) {
        // Only a dead checker with no response opens the issue dialog. Returning here leaves
        // imeiVerified false, so a later getGSMData call can retry the lookup.
        if (prologResponse == null && prologStatus != null && !prologStatus.alive) {
            mutableState.update {
                it.copy(
                    modalDialog = Dialog.ImeiCheckerIssue
                )
            }
            return
        }
        mutableState.update {
            it.copy(
                imeiVerified = true,
                imeiStatus = when {
                    // Matching ignores case and takes "si" as well as "yes". Grey is tested before
                    // black, so a device on both lists is GRAYLISTED. Null statuses fall to null.
                    blackListStatus.equals("no", true) && greyListStatus.equals(
                        "no",
                        true
                    ) -> IMEIStatus.CLEAN

                    greyListStatus.equals("yes", true) || greyListStatus.equals(
                        "si",
                        true
                    ) -> IMEIStatus.GRAYLISTED

                    blackListStatus.equals("yes", true) || blackListStatus.equals(
                        "si",
                        true
                    ) -> IMEIStatus.BLACKLISTED

                    else -> null
                },
                imeiHistory = imeiHistory,
                prologResponse = prologResponse
            )
        }
        // Read back after the update so the status just derived is used; null whenever the list
        // statuses were unknown.
        val imeiStatus = state.value.imeiStatus
        val isFinanced = deviceDataRepository.deviceIsFinancedFromProlog(state.value.prologResponse)
        val isLocked: Boolean? = when (state.value.test) {
            is DeviceTest.Manual, is DeviceTest.IOS -> deviceDataRepository.deviceIsCarrierLockFromProlog(
                state.value.prologResponse
            )

            is DeviceTest.Android -> null
            null -> null
        }
        val carrierFinancedReadAlphaTag = deviceDataRepository.prologGetCarrierFromFinancedId(
            state.value.prologResponse
        )
        // Status text and colour need a CLEAN IMEI. Financed outranks locked, and locked outranks
        // unlocked.
        val financeResult = if (imeiStatus == IMEIStatus.CLEAN) {
            val financedText = if (isFinanced) {
                MR.strings.financed_on.localized(Locale.getDefault(), carrierFinancedReadAlphaTag)
            } else if (isLocked == true) {
                MR.strings.locked_on.localized(Locale.getDefault(), state.value.prologResponse?.carrier.orEmpty())
            } else {
                MR.strings.unlocked.localized().uppercase()
            }
            financedText
        } else null
        var carrierLocked: String? = financeResult
        // A non-financed Android device replaces the Prolog-based text. STANDARD mode shows "-"
        // only when the carrier lock setting is on.
        if (state.value.type == DeviceTestTypes.ANDROID && !isFinanced) {
            carrierLocked = when (state.value.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> MR.strings.unlocked.localized()
                    .uppercase()

                TradeinGradingModes.STANDARD -> if (state.value.tradeInSettings?.showCarrierLockStatusAndroid == true) "-" else MR.strings.unlocked.localized()
                    .uppercase()
            }
        }
        // ARGB colour of the carrier lock status
        val carrierLockColor = if (imeiStatus == IMEIStatus.CLEAN) {
            if (isFinanced) {
                0xFFFF7528
            } else if (isLocked == true) {
                0xFFFFAD00
            } else 0xFF30981F
        } else 0xFF434343
        val test: DeviceTest? = when (val test = state.value.test) {
            is DeviceTest.Android -> test.copy(
                deviceBasicInfo = test.deviceBasicInfo.copy(
                    carrierLockStatus = carrierLocked
                )
            )

            is DeviceTest.IOS -> test.copy(
                deviceBasicInfo = test.deviceBasicInfo.copy(
                    carrierLockStatus = carrierLocked
                )
            )

            is DeviceTest.Manual -> null
            null -> null
        }
        mutableState.update {
            it.copy(
                carrierLocked = when (it.organization.tradeinGradingMode) {
                    TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> isFinanced
                    // In STANDARD mode, null means the lock state is shown as unknown rather than
                    // false.
                    TradeinGradingModes.STANDARD -> if (isFinanced) true else if (it.tradeInSettings?.showCarrierLockStatusAndroid == true) null else false
                },
                carrierLockStatus = when (it.type) {
                    // Android always gets the neutral colour, whatever was computed above.
                    DeviceTestTypes.ANDROID -> 0xFF434343
                    else -> carrierLockColor
                },
                overviewCarrierLockStatus = carrierLocked,
                test = test,
                deviceFinanced = isFinanced
            )
        }
        // For iOS, the lock result from Prolog replaces the mode-based value set just above.
        if (state.value.type == DeviceTestTypes.IOS) {
            mutableState.update {
                it.copy(
                    carrierLocked = isLocked,
                )
            }
        }
        launchDefault(screenModelScope) {
            // One snapshot is taken so every field sent comes from the same state. A null status
            // is sent as "-", and null text as empty.
            val state = state.value
            tradeInsRepository.updateBuyBackTestImei(
                buybackUuid = state.buybackUuid,
                imeiHistory = state.imeiHistory,
                imeiStatus = state.imeiStatus?.name ?: "-",
                prologResponse = state.prologResponse,
                carrierLockStatus = carrierLocked.orEmpty(),
                deviceIsCarrierLock = state.isCarrierLocked,
                isFinanced = isFinanced
            )
        }
    }


    private fun getGSMData(imei: String?) {
        // The lookup runs at most once after a successful status update.
        if (state.value.imeiVerified) {
            return
        }
        // Without an IMEI, only an error notification is sent and no lookup runs.
        imei ?: run {
            launchDefault(screenModelScope) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.unable_check_imei.localized(),
                        type = NotificationType.ERROR
                    )
                )
            }
            return
        }
        launchDefault(screenModelScope) {
            // The success path passes only the Prolog response, so the list statuses are null and
            // imeiStatus ends null. The error path passes every field it received.
            getGSMDataLookup(imei, callback = { param ->
                getGSMImeiStatus(
                    prologResponse = param,
                    prologStatus = null,
                    greyListStatus = null,
                    blackListStatus = null,
                    imeiHistory = null
                )
            }, errorCallBack = { param ->
                getGSMImeiStatus(
                    prologResponse = param.prologResponse,
                    imeiHistory = param.imeiHistory,
                    greyListStatus = param.grayListStatus,
                    blackListStatus = param.blackListStatus,
                    prologStatus = param.prologStatus
                )
            })
        }
    }

}
