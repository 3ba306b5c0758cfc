package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.android.AndroidDataRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.pusher.PusherRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.iosdevicetester.ActivationState

import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

class BuyBackPurchaseScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    buybackUuid: String,
    pusherRepository: PusherRepository,
    private val tradeInsRepository: TradeInsRepository,
    private val customerRepository: CustomerRepository,
    private val deviceDataRepository: DeviceDataRepository,
    private val androidDataRepository: AndroidDataRepository,
    private val deviceRepository: DeviceRepository,
    private val organizationRepository: OrganizationRepository,
    deviceType: DeviceTypes,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State(user, store, organization, buybackUuid, count = 2)) {

    enum class FactoryResetState {
        IDLE,
        STARTED,
        RESTARTED_DEVICE,
        COMPLETED,
        SUCCESS,
        FAILED,
    }

    /**
     * Has no replay or buffer, so an event emitted while no collector is subscribed is dropped
     * rather than delivered later.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow = eventsMutableFlow.asSharedFlow()

    private val campaignsMutex = Mutex()

    /**
     * Holds only the Android UDID test job; the iOS test launched below is not tracked here.
     */
    private val testingJobs = mutableListOf<Job>()

    init {
        screenModelScope.launchDefault {
            initialLoad(organization)
        }
        getAdCentralCredits()

        mutableState.update { it.copy(isTablet = deviceType == DeviceTypes.TABLET) }

        screenModelScope.launchDefault {
            loadBuyBack(buybackUuid)
        }
        screenModelScope.launchDefault {
            watchPusher(pusherRepository, buybackUuid)
        }

        screenModelScope.launchDefault {
            mutableState.update {
                it.copy(contractLink = tradeInsRepository.getContractLink(buybackUuid))
            }
        }

        screenModelScope.launchDefault {
            // distinctUntilChanged makes stateChanged run only when the mapped projection differs,
            // not on every state update.
            state.mapState().distinctUntilChanged().onEach {
                stateChanged(it)
            }.collect()
        }

        screenModelScope.launchDefault {
            val buyback = tradeInsRepository.getBuyBack(buybackUuid)
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        notification = MR.strings.failed_load_tradein.localized(),
                        type = NotificationType.ERROR
                    )
                )
                // Without a buyback, the contract, images, customer, test, capacity and device
                // test steps below are all skipped.
                return@launchDefault
            }

            mutableState.update {
                it.copy(
                    buyback = buyback,
                    contractStatus = if (buyback.contractNotifiedAt != null && it.contractStatus == ContractStatus.Idle) {
                        ContractStatus.Sent
                    } else if (buyback.contractSeen) {
                        ContractStatus.Seen
                    } else {
                        it.contractStatus
                    },
                    countryPhoneNotified = buyback.countryPhoneNotified ?: "",
                    phoneNotified = buyback.phoneNotified ?: "",
                    cost = buyback.cost
                )
            }

            fetchContract(buyback)

            fetchImages(buyback)

            // Awaited at once, so the customer load finishes before the test lookup starts.
            async {
                loadCustomer(buyback)
            }.await()

            var testIsAndroid = false

            // In MANUAL mode no test is fetched, so no device test job is launched at the end.
            if (organization.tradeinMode != TradeinModes.MANUAL) {
                val test = tradeInsRepository.getTradeInTest(
                    storeUuid = state.value.store.id,
                    testUuid = buyback.testId,
                    tradeInUuid = buyback.id
                )

                if (test == null) {
                    // A failed test load also skips the capacity lookup below.
                    mutableState.update { it.copy(testLoadFailed = true) }
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            notification = MR.strings.failed_load_test.localized(),
                            type = NotificationType.ERROR
                        )
                    )
                } else {
                    mutableState.update {
                        var deviceDeactivated = false
                        val factoryResetState = when (test) {
                            is DeviceTest.Android -> {
                                // Safe if the update lambda reruns, because it only ever sets this
                                // to true.
                                testIsAndroid = true
                                it.factoryResetState
                            }

                            is DeviceTest.IOS -> {
                                // A deactivated iOS device is treated as already factory reset.
                                if (ActivationState.fromString(test.deviceStatusInfo.activationState ?: "") == ActivationState.DEACTIVATED) {
                                    deviceDeactivated = true
                                    FactoryResetState.COMPLETED
                                } else {
                                    it.factoryResetState
                                }
                            }

                            is DeviceTest.Manual -> it.factoryResetState
                        }
                        it.copy(
                            test = test,
                            factoryResetState = factoryResetState,
                            deviceDeactivated = deviceDeactivated,
                            testIsAndroid = testIsAndroid
                        )
                    }

                    // Uses the buyback's own trade-in mode. The manufacturer check ignores case,
                    // and the safe cast gives null when the test type does not match that
                    // manufacturer.
                    val deviceTest = when (state.value.buyback.tradeinMode) {
                        TradeinModes.AUTOMATED_ALL, TradeinModes.AUTOMATED_IOS, TradeinModes.AUTOMATED_TEST -> {
                            if (state.value.buyback.deviceManufacturer.uppercase() != "APPLE") {
                                state.value.test as? DeviceTest.Android
                            } else {
                                state.value.test as? DeviceTest.IOS
                            }
                        }

                        else -> null
                    }
                    // 0 when there is no matching test or its memory is null.
                    val capacitySearch = (when (deviceTest) {
                        is DeviceTest.Android -> deviceTest.deviceBasicInfo.memory
                        is DeviceTest.IOS -> deviceTest.deviceBasicInfo.memory
                        else -> 0
                    } ?: 0)

                    val modelSearch = state.value.buyback.deviceModel
                    val manufacturerSearch = state.value.buyback.deviceManufacturer
                    // May be null, which the fallback lookup below turns into an empty string.
                    val modelNumberSearch = when (deviceTest) {
                        is DeviceTest.Android -> deviceTest.deviceBasicInfo.modelNumber
                        is DeviceTest.IOS -> deviceTest.deviceBasicInfo.modelNumber
                        else -> ""
                    }

                    try {
                        // Falls back to the model number when the model name finds no capacity
                        val deviceCapacity = (
                            deviceRepository.getDeviceModelCapacity(modelSearch, manufacturerSearch, capacitySearch) ?:
                            deviceRepository.getDeviceModelCapacity(modelNumberSearch ?: "", manufacturerSearch, capacitySearch)
                            )
                        mutableState.update {
                            it.copy(deviceCapacity = deviceCapacity)
                        }
                    } catch (t: Throwable) {
                        // A failed lookup is only logged, and deviceCapacity keeps its previous
                        // value.
                        t.printStackTrace()
                    }
                }
            }

            // Reads the test from state, so nothing is launched when the test failed to load or
            // was never fetched.
            when (val test = state.value.test) {
                is DeviceTest.Android -> {
                    val udid = test.deviceBasicInfo.udid ?: ""
                    testingJobs.add(screenModelScope.launchDefault {
                        udidTest(udid)
                    })
                }

                is DeviceTest.IOS -> {
                    screenModelScope.launchDefault {
                        iosTest(buyback)
                    }
                }

                else -> {}
            }
        }

        screenModelScope.launchDefault {
            // Recomputes whenever either projection changes; mapLatest cancels a still-running
            // combinedChanged as soon as a newer combined value arrives.
            state.mapState().distinctUntilChanged().combine(
                state.mapStateAlt().distinctUntilChanged()
            ) { state, altState ->
                combineStates(state, altState)
            }.mapLatest {
                combinedChanged(it)
            }.collect()
        }
    }
}
