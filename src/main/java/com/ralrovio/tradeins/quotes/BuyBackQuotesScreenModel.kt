package com.ralrovio.tradeins.quotes

import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.tradeins.TradeinStoreSettings
import com.adcentral.localization.MR
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.logger.Logger
import java.util.Locale
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

@OptIn(ExperimentalCoroutinesApi::class)
class BuyBackQuotesScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val deviceRepository: DeviceRepository,
    internal val customerRepository: CustomerRepository,
    private val initialQuoteUuid: String?
) : StateScreenModel<BuyBackQuotesScreenModel.State>(
    State(
        user = user,
        store = store,
        organization = organization,
        selectedQuoteUuid = initialQuoteUuid ?: ""
    )
) {

    /**
     * No replay or buffer is configured, so events emitted while nothing collects are dropped.
     */
    private val eventsMutableFlow: MutableSharedFlow<Events> = MutableSharedFlow()
    private val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    internal val customersMutex = Mutex()
    internal val tradeinQuotesMutex = Mutex()
    internal val modelMutex = Mutex()

    init {
        // Each watcher derives one flag from the state and only reacts when its inputs change
        screenModelScope.launchDefault {
            // The written flag is not among the mapped inputs, so this update does not retrigger
            // the watcher. showLoadingImagesWarning stays true until carrier scanning is available
            // and a manufacturer is picked.
            state
                .map { it.isScanCarrierAvailable && it.selectedDeviceManufacturer != null }
                .distinctUntilChanged()
                .mapLatest { ready ->
                    mutableState.update {
                        it.copy(
                            showLoadingImagesWarning = !ready
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            state
                .map { it.isLoadingImages || it.isUploadingImages }
                .distinctUntilChanged()
                .mapLatest { busy ->
                    mutableState.update {
                        it.copy(
                            showImagesHelp = !busy
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            // A buyOffer of 0.0 or below counts as missing, as does a null manufacturer or either
            // SMS text.
            state
                .map { it.selectedDeviceManufacturer == null || it.buyOffer <= 0.0 || it.initialSms == null || it.retargetSms == null }
                .distinctUntilChanged()
                .mapLatest { missing ->
                    mutableState.update {
                        it.copy(
                            showElementsMissing = missing
                        )
                    }
                }
                .collect()
        }

        screenModelScope.launchDefault {
            getAdCentralCredits()
            val mainstreamOrganizationId =
                if (state.value.organization.type == OrganizationTypes.STANDARD)
                    // If this returns null, the !! throws and the rest of this block does not run.
                    organizationRepository.getAdCentralOrganizationId()!!
                else
                    state.value.organization.id
            // A store without a country is looked up as "US".
            val tradeinSettings = tradeInsRepository.getTradeInSettings(mainstreamOrganizationId, state.value.store.country?.code ?: "US")
            // A store with no saved settings gets a new settings object for its id, so the
            // defaults below have something to save into.
            val storeTradeinSettings =
                tradeInsRepository.getTradeinStoreSettings(state.value.store.id)
                    ?: TradeinStoreSettings(0, state.value.store.id)
            val mainStoreOrganization = organizationRepository.getAdCentralOrganizationId()

            // Store defaults are saved back when the store has no SMS text yet
            val initialSms = storeTradeinSettings.quotesInitialSms.takeUnless { it.isBlank() } ?: MR.strings.quote_initial_sms_message
                .localized(
                    Locale.getDefault(),
                    "@customer",
                    "@device",
                    "@storename",
                    "@offer",
                    "@storeaddress"
                )
                .also {
                    // Runs only when the store's initial text is blank. The placeholder tokens are
                    // passed as arguments, so the saved template keeps them for later
                    // substitution.
                    tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                        storeTradeinSettings.copy(
                            quotesInitialSms = it,
                        )
                    )
                }

            val retargetSms = storeTradeinSettings.quotesRetargetSms.takeUnless { it.isBlank() } ?: MR.strings.quote_retarget_sms_message
                .localized(
                    Locale.getDefault(),
                    "@device",
                    "@storename",
                    "@storeaddress"
                )
                .also {
                    // Both saves copy the settings as first loaded, so this one repeats
                    // initialSms; otherwise it would write back a blank initial text over the
                    // default just saved.
                    tradeInsRepository.createOrUpdateTradeinQuoteSettings(
                        storeTradeinSettings.copy(
                            quotesInitialSms = initialSms,
                            quotesRetargetSms = it,
                        )
                    )
                }

            onInitialSmsChange(text = initialSms)

            onRetargetSmsChange(text = retargetSms)

            // isLoading is cleared only after the settings and both SMS texts are ready.
            mutableState.update {
                it.copy(
                    isLoading = false,
                    initialSms = initialSms,
                    retargetSms = retargetSms,
                    mainStreamOrganization = mainStoreOrganization,
                    showCarrierOptions = tradeinSettings?.showCarrierOptions ?: true,
                )
            }
        }
    }

    companion object {
        private val logger = Logger(BuyBackQuotesScreenModel::class)
    }
}
