/*
 * Runs the pay-now step of the buy-back purchase screen on the IO dispatcher. It first saves the
 * uploaded photos and then marks the buyback as sold. Only if that call returns a non-null result
 * does it go on to record the campaign, the transaction and the activity feed, and then convert
 * the quote using a model, capacity and carrier lock derived from state. Every input is read from
 * the screen model's state.value. Results reach the UI only through eventsMutableFlow and the
 * isLoadingPayButton flag in mutableState. The flag is raised before any work starts and cleared
 * in finally, so it is cleared on every path.
 */
package com.ralrovio.tradeins.purchase

import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceModelCapacity
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInCampaign
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.gsm.client.BurnImeiRequest
import com.ralrovio.gsm.client.PrologMobileContentResponse
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import kotlin.time.Duration.Companion.days

/**
 * Decoder for the buyback's prolog payload; ignoreUnknownKeys lets payloads with extra fields
 * still decode into PrologMobileContentResponse instead of throwing.
 */
private val JSON = Json { ignoreUnknownKeys = true }

internal suspend fun BuyBackPurchaseScreenModel.payNow() {
    // Explicit Unit type makes the block's result be discarded, whichever branch of try or catch
    // ends last.
    withContext<Unit>(Dispatchers.IO) {
        // Set before any repository work so the pay button shows loading for the whole chain.
        mutableState.update { it.copy(isLoadingPayButton = true) }
        try {
            // Both photo saves run before the sold update, so if either throws, the buyback is
            // never marked sold and the catch block reports the error.
            saveUploadedTradeInImages()
            saveAdditionalPhotos()
            // Payment method is sent trimmed; details that are empty or only whitespace are sent
            // as null instead of a blank string.
            val result: Int? =
                tradeInsRepository.updateBuyBackSold(
                    state.value.buybackUuid,
                    state.value.paymentMethod.trim(),
                    state.value.paymentDetails.ifBlank {
                        null
                    },
                )
            // A null result is reported with the same notification as the catch block. None of the
            // later calls run, and finally still clears the loading flag.
            if (result == null) {
                eventsMutableFlow.emit(
                    BuyBackPurchaseScreenModel.Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_pay_now.localized(),
                        NotificationType.ERROR,
                    ),
                )
            } else {
                // The campaign record and the payment transaction are only created for
                // organizations in ECO_MODE or CMR_MODE. Other grading modes go straight to the
                // activity feed.
                if ((
                        state.value.organization.tradeinGradingMode == TradeinGradingModes.ECO_MODE ||
                            state.value.organization.tradeinGradingMode == TradeinGradingModes.CMR_MODE
                    )
                ) {
                    // A campaign record needs both a VOUCHER payment and a selected campaign; a
                    // null campaignImeiValid is stored as false.
                    if ((state.value.paymentType == TradeinPaymentsTransactionTypes.VOUCHER && state.value.campaign != null)) {
                        tradeInsRepository.createTradeInCampaign(
                            TradeInCampaign(
                                state.value.buyback.id,
                                state.value.campaign!!.deviceBrand,
                                state.value.campaign!!.deviceModel,
                                state.value.campaign!!.capacity,
                                state.value.campaignImei,
                                state.value.campaignSerialNumber,
                                state.value.campaignEan,
                                state.value.acceptedPrice,
                                state.value.campaign!!.superValue,
                                state.value.store.id,
                                state.value.campaign!!.marketingName,
                                state.value.campaign!!.id.toString(),
                                state.value.campaignImeiValid ?: false,
                            ),
                        )
                        // The burn request is sent only when an IMEI or a serial number is present
                        // and the campaign requires serial or IMEI validation. When both are
                        // present, the IMEI is the one sent.
                        if ((state.value.campaignImei != null || state.value.campaignSerialNumber != null)) {
                            if ((state.value.campaign!!.serialNumberValidation || state.value.campaign!!.imeiValidation)) {
                                tradeInsRepository.onBurnSamsungImei(
                                    BurnImeiRequest(
                                        if (state.value.campaignImei != null) {
                                            state.value.campaignImei!!
                                        } else {
                                            state.value.campaignSerialNumber!!
                                        },
                                        state.value.campaign!!.marketingName,
                                        state.value.campaign!!.deviceBrand,
                                        state.value.acceptedPrice,
                                        state.value.campaign!!.superValue,
                                        state.value.store.name,
                                        state.value.store.cityName,
                                        state.value.store.cityName,
                                    ),
                                )
                            }
                        }
                    }
                    // Super value falls back to 0.0 when no campaign is selected, so a cash sale
                    // records 0.0 here.
                    tradeInsRepository.createTradeinTransaction(
                        state.value.store.id,
                        state.value.buyback.id,
                        state.value.paymentType,
                        state.value.acceptedPrice,
                        if (state.value.campaign != null) {
                            state.value.campaign!!.superValue
                        } else {
                            0.0
                        },
                        state.value.voucherEmail,
                        state.value.paymentDetails,
                        this@payNow.state.value.buybackUuid,
                    )
                }
                // Written for every sale that got a non-null result, whatever the grading mode.
                // The date passed is the current instant plus three days.
                tradeInsRepository.createBuyBackActivityFeed(
                    state.value.buyback.id,
                    BuyBackActivityFeedItem.PurchaseInfo(
                        state.value.acceptedPrice,
                        state.value.buyback.guaranteedPrice,
                        Clock.System.now().plus(3.days),
                        state.value.store.id,
                    ),
                    state.value.user.id,
                    state.value.store.id,
                )
                // Same condition as the campaign record above, but checked again here because that
                // block only runs inside the grading-mode branch.
                if ((state.value.paymentType == TradeinPaymentsTransactionTypes.VOUCHER && state.value.campaign != null)) {
                    tradeInsRepository.createBuyBackActivityFeed(
                        state.value.buyback.id,
                        BuyBackActivityFeedItem.TradeinCampaign(
                            state.value.campaign!!.deviceBrand,
                            state.value.campaign!!.deviceModel,
                            state.value.campaign!!.capacity,
                            state.value.campaignImei,
                            state.value.acceptedPrice,
                            state.value.campaign!!.superValue,
                            state.value.campaignSerialNumber,
                        ),
                        state.value.user.id,
                        state.value.store.id,
                    )
                }
                // Null when no model matches the buyback's model name; selectedCapacity is then
                // null as well.
                val deviceModel: DeviceModel? = deviceRepository.getDeviceModelByName(state.value.buyback.deviceModel)
                // A test result is only used for the three automated modes; every other mode
                // yields null.
                val testModel: DeviceTest? =
                    when (state.value.buyback.tradeinMode) {
                        TradeinModes.AUTOMATED_ALL -> {
                            // The uppercased manufacturer picks the test type. The safe cast
                            // yields null if the stored test is the other kind, e.g. an IOS test
                            // stored for a non-matching manufacturer becomes null.
                            if (state.value.buyback.deviceManufacturer.uppercase() != "APPLE") {
                                state.value.test as? DeviceTest.Android
                            } else {
                                state.value.test as? DeviceTest.IOS
                            }
                        }
                        TradeinModes.AUTOMATED_IOS -> {
                            if (state.value.buyback.deviceManufacturer.uppercase() != "APPLE") {
                                state.value.test as? DeviceTest.Android
                            } else {
                                state.value.test as? DeviceTest.IOS
                            }
                        }
                        TradeinModes.AUTOMATED_TEST -> {
                            if (state.value.buyback.deviceManufacturer.uppercase() != "APPLE") {
                                state.value.test as? DeviceTest.Android
                            } else {
                                state.value.test as? DeviceTest.IOS
                            }
                        }
                        else -> {
                            null
                        }
                    }
                // Takes the first capacity whose value equals the memory reported by the test. A
                // null test matches nothing, so the capacity is null.
                val selectedCapacity: DeviceModelCapacity? =
                    deviceModel?.let {
                        val deviceCapacities: List<DeviceModelCapacity>? =
                            deviceRepository.getDeviceModelCapacities(deviceModel.id)
                        // Pick the capacity that matches the memory reported by the device test
                        deviceCapacities?.firstOrNull {
                            when (testModel) {
                                is DeviceTest.Android -> {
                                    testModel.deviceBasicInfo.memory == it.capacity
                                }

                                is DeviceTest.IOS -> {
                                    testModel.deviceBasicInfo.memory == it.capacity
                                }

                                else -> {
                                    false
                                }
                            }
                        }
                    }
                val prolog = state.value.buyback.prolog
                // A three-valued result: null when the buyback has no prolog. Otherwise simLock is
                // compared to "LOCKED" ignoring case, so "locked" gives true and any other value,
                // including a different word, gives false. A payload that fails to decode throws
                // into the catch block.
                val isSimLocked: Boolean? = prolog?.let { prologJson ->
                    val prologContent = JSON.decodeFromJsonElement<PrologMobileContentResponse>(prologJson)
                    prologContent.simLock.equals("LOCKED", ignoreCase = true)
                }
                // The quote is converted even when the model, capacity or carrier mode is null;
                // each of them is passed as null.
                tradeInsRepository.setQuoteAsConverted(
                    state.value.buyback.id,
                    deviceModel,
                    selectedCapacity,
                    when (isSimLocked) {
                        // Maps true to LOCKED, false to UNLOCKED, and keeps null when there was no
                        // prolog.
                        true -> DeviceCarrierModes.LOCKED
                        false -> DeviceCarrierModes.UNLOCKED
                        null -> null
                    },
                )
                // The success notification is emitted before OnPayNow, so collectors see the
                // message before the navigation event.
                eventsMutableFlow.emit(
                    BuyBackPurchaseScreenModel.Events.GlobalNotification(
                        MR.strings.login_confirm_password_success.localized(),
                        MR.strings.tradein_created_successfully.localized(),
                        NotificationType.SUCCESS,
                    ),
                )
                eventsMutableFlow.emit(BuyBackPurchaseScreenModel.Events.OnPayNow)
            }
        } catch (e: Throwable) {
            // Catches anything thrown by the saves, repository calls or prolog decoding. Calls
            // that already completed are not undone here; only the error notification is emitted.
            eventsMutableFlow.emit(
                BuyBackPurchaseScreenModel.Events.Notification(
                    MR.strings.unexpected_error.localized(),
                    MR.strings.failed_pay_now.localized(),
                    NotificationType.ERROR,
                ),
            )
        } finally {
            // Runs after success, the null-result path and exceptions alike, so the button never
            // stays in its loading state.
            mutableState.update { it.copy(isLoadingPayButton = false) }
        }
    }
}
