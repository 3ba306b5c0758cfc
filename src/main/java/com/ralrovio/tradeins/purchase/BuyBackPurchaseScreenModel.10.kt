package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.CASH
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.OTHER
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes.VOUCHER
import com.ralrovio.checkin.device.toDataRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.IosDeviceTester

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.runBlocking

class BuyBackPurchaseScreenModel : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {

    /**
     * A cancelled or archived run returns to IDLE. An unlocked device moves to RESTARTED_DEVICE,
     * and an acknowledged run moves to SUCCESS.
     */
    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS,
        FAILED
    }

    /**
     * The method and type are stored first, then the amount is derived from the buyback cost for
     * that type.
     */
    fun updatePaymentMethod(paymentMethod: String, type: TradeinPaymentsTransactionTypes) {
        mutableState.update {
            it.copy(paymentmethod = paymentMethod, transactionType = type)
        }
        when (type) {
            VOUCHER, OTHER -> {
                mutableState.update {
                    it.copy(
                        amount = state.value.buyback.cost
                    )
                }
            }

            CASH -> {
                // Cash payouts are 90% of the buyback cost
                val discount = state.value.buyback.cost * 0.9
                mutableState.update {
                    it.copy(
                        amount = discount
                    )
                }
            }
        }
    }

    fun updatePaymentDetails(paymentDetails: String) {
        mutableState.update {
            it.copy(paymentDetails = paymentDetails)
        }
    }

    fun updatePhoneCode(phoneCode: String) {
        mutableState.update {
            it.copy(phoneCode = phoneCode)
        }
    }

    fun updatePhoneNumber(phoneNumber: String) {
        mutableState.update {
            it.copy(phoneNumber = phoneNumber)
        }
    }

    fun onFactoryReset() {
        // Android sets showerrorvocuher and iOS clears it before the reset begins. Any other test
        // type leaves the state unchanged.
        when(state.value.test) {
            is DeviceTest.Android -> {
                mutableState.update {
                    it.copy(showerrorvocuher = true)
                }
                onAndroidFactoryReset()
            }
            is DeviceTest.IOS -> {
                mutableState.update {
                    it.copy(showerrorvocuher = false)
                }
                onIosFactoryReset()
            }
            else -> {
                return
            }
        }
    }

    fun onHideDeviceConfirmationAlert() {
        when (val result = state.value.test) {
            is DeviceTest.Android -> {
                // A device with no udid is passed on as an empty string rather than stopping here.
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                // runBlocking holds the calling thread until the job returns. The state then
                // becomes FAILED and the alert is hidden, whatever the job did.
                runBlocking {
                    onHideDeviceConfirmationAlertJob(deviceUuid)
                }
                mutableState.update {
                    it.copy(
                        factoryResetState = FactoryResetState.FAILED,
                        showDeviceConfirmationAlert = false
                    )
                }
            }

            else -> {
                return
            }
        }
    }

    private fun onIosFactoryReset() {
        when (val result = state.value.test) {
            is DeviceTest.IOS -> {
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                screenModelScope.launchDefault {
                    mutableState.update {
                        it.copy(
                            factoryResetState = FactoryResetState.STARTED,
                            progressResetDevice = 10,
                            showResetError = false
                        )
                    }
                    // These delays only step the progress from 10 to 30 before the erase call. The
                    // erase does not depend on them.
                    delay(1000L)
                    mutableState.update {
                        it.copy(
                            progressResetDevice = 30
                        )
                    }
                    delay(500L)
                    // An exit code of 0 maps to SUCCESS and any other code maps to FAILED.
                    // Progress is set to 50 in both cases.
                    val exitCode = IosDeviceTester.eraseDevice(deviceUuid)
                    mutableState.update {
                        it.copy(
                            factoryResetState = when {
                                exitCode == 0 -> FactoryResetState.SUCCESS
                                else -> FactoryResetState.FAILED
                            },
                            progressResetDevice = 50
                        )
                    }
                }
            }

            else -> {
                return
            }
        }

    }

    private fun onAndroidFactoryReset() {
        when (val result = state.value.test) {
            is DeviceTest.Android -> {
                val deviceUuid = result.deviceBasicInfo.udid ?: ""
                val androidTest = state.value.test as? DeviceTest.Android ?: return
                val osVersion =
                    androidTest.toDataRepository().deviceBasicInfo.osVersion
                // On Android the STARTED state and 10% progress are set on the calling thread
                // before the job launches. On iOS they are set inside the coroutine.
                mutableState.update {
                    it.copy(
                        factoryResetState = FactoryResetState.STARTED,
                        progressResetDevice = 10,
                        showResetError = false,
                        showAckForm = false
                    )
                }
                screenModelScope.launchDefault {
                    // The job reports five flags that are applied in order below. Each update
                    // replaces factoryResetState, so when several flags are set the last matching
                    // one wins. For example, success=false with ackForm=true ends as SUCCESS.
                    val (success, cancelled, unlocked, archive, ackForm) = androidFactoryResetJob(
                        deviceUuid = deviceUuid,
                        screenModel = this@BuyBackPurchaseScreenModel,
                        osVersion = osVersion,
                    )
                    if (!success) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.FAILED
                            )
                        }
                    }

                    if (cancelled) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.IDLE,
                                progressResetDevice = 0
                            )
                        }
                    }

                    if (unlocked) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.RESTARTED_DEVICE,
                                progressResetDevice = 10
                            )
                        }
                    }

                    if (archive) {
                        mutableState.update {
                            it.copy(
                                showerrorvocuher = true,
                                factoryResetState = FactoryResetState.IDLE,
                                progressResetDevice = 0
                            )
                        }
                    }
                    if (ackForm) {
                        mutableState.update {
                            it.copy(
                                factoryResetState = FactoryResetState.SUCCESS,
                                progressResetDevice = 50
                            )
                        }
                    }
                }
            }

            else -> {
                return
            }
        }
    }
}
