package com.ralrovio.tradeins.summary

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableButtonAdd
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement

class SummaryScreenModel(
    store: Store,
    user: User,
    buybackUuid: String,
    organization: Organization,
    featureType: CheckinFeatureTypes,
    private val tradeInsRepository: TradeInsRepository,
    private val checkinsRepository: CheckInRepository,
    private val customerRepository: CustomerRepository,
    private val utilRepository: UtilRepository,
    private val deviceDataRepository: DeviceDataRepository
) : StateScreenModel<SummaryScreenModel.State>(
    State(
        store = store,
        user = user,
        uuid = buybackUuid,
        organization = organization,
        featureType = featureType
    )
) {

    /**
     * This flow has no replay or buffer. An event emitted while nobody collects eventsFlow is
     * dropped, and emit suspends until every current collector has taken it.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow = eventsMutableFlow.asSharedFlow()
    private val activityFeedMutex = Mutex()
    private val cameraJobs = mutableListOf<Job>()
    private val socketPath = Resources.path + "/preview"

    private val printOptions = buildList {
        add(
            TableButtonAdd(
                MR.strings.device_label.localized(), ::deviceLabelAction,
                iconPath = "icons/label-dense.svg",
                iconHoverPath = "icons/label-dense-hover.svg"
            )
        )
        add(
            TableButtonAdd(
                MR.strings.bill_of_sale.localized(), ::billOfSaleAction,
                iconPath = "icons/file.svg",
                iconHoverPath = "icons/file-hover.svg"
            )
        )
        add(
            TableButtonAdd(
                "Customer Receipt", ::customerReceiptAction,
                iconPath = "icons/la_receipt.svg",
                iconHoverPath = "icons/la_receipt_hover.svg"
            )
        )
    }

    init {
        // The ECO flag is set synchronously in init, before any loading starts, so it is already
        // in the first state collectors read.
        if (organization.tradeinGradingMode == TradeinGradingModes.ECO_MODE) {
            mutableState.update {
                it.copy(
                    isECOFlow = true
                )
            }
        }

        screenModelScope.launchDefault {
            val buyback =
                tradeInsRepository.getBuyBack(buybackUuid)

            // Without a buyback, only the error event is emitted. None of the loaders start, and
            // state keeps its constructor values apart from the ECO flag.
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_load_tradein.localized(),
                        NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            // These loaders are children of this coroutine and run concurrently. The settings
            // fetch and the state update below do not wait for any of them.
            launch {
                loadBuyBackJob1(buyback) {
                    eventsMutableFlow.emit((it))
                }
            }
            launch {
                loadBuyBackJob2(organization, buyback) {
                    eventsMutableFlow.emit((it))
                }
            }

            launch { loadBuyBackJob3(buyback) }
            launch { loadBuyBackJob4(buyback) }

            // A store without a country falls back to "US" for the settings lookup.
            val tradeinSettings = tradeInsRepository.getTradeInSettings(
                organization.id,
                state.value.store.country?.code ?: "US"
            )

            // A null from either diagnostics fetch keeps the value already in state. This also
            // applies when the current test is neither Android nor iOS. A missing imeiHistory
            // becomes an empty list, but JSON that does not match List<ImeiHistory> makes
            // decodeFromJsonElement throw.
            mutableState.update {
                it.copy(
                    qrCodeImage = buybackUuid.generateQRCode(),
                    buyback = buyback,
                    // Capabilities of an already loaded device test are merged into the fetched diagnostics
                    externalDiagnosticTests = tradeInsRepository.getExternalDiagnosticTestInfo(
                        buyback = buyback
                    )?.let { external ->
                        when (val test = state.value.test) {
                            is DeviceTest.Android -> test
                                .takeIf {
                                    // The capabilities of a loaded test are merged only when its
                                    // uuid is non-blank. A blank uuid, missing capabilities, or
                                    // fetched diagnostics of the other platform all leave the
                                    // fetched diagnostics unchanged.
                                    it.uuid.isNotBlank()
                                }?.deviceCapabilitiesInfo?.let { capabilities ->
                                    (external as? DeviceExternalDiagnosticsInfo.Android)
                                        ?.setCapabilities(capabilities = capabilities.toAndroidDataRepository())
                                } ?: external

                            is DeviceTest.IOS -> test
                                .takeIf {
                                    it.uuid.isNotBlank()
                                }?.deviceCapabilitiesInfo?.let { capabilities ->
                                    (external as? DeviceExternalDiagnosticsInfo.IOS)
                                        ?.setCapabilities(capabilities = capabilities.toIOSDataRepository())
                                } ?: external

                            else -> null
                        }
                    } ?: state.value.externalDiagnosticTests,
                    cosmeticTest = tradeInsRepository.getCosmeticTestInfo(
                        buyback = buyback
                    ) ?: state.value.cosmeticTest,
                    imeiHistory = buyback.imeiHistory?.let { json ->
                        Json.decodeFromJsonElement<List<ImeiHistory>>(json)
                    } ?: emptyList(),
                    tradeInSettings = tradeinSettings,
                    gallery = buyback.tableManualTests
                )
            }
        }
    }

}
