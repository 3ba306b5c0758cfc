/*
 * Sets up the buybacks trade-in screen: it builds the table columns from organization settings and
 * exposes one-off UI events. Construction starts with the third tab selected, refreshes wifi
 * settings, and adds columns in a fixed order. It then starts two background jobs: one marks the
 * warning as accepted, the other watches the request checks. The state update calls in init run in
 * sequence, and each one appends to the columns the one before it left. onReFetchBuybacks resets
 * paging and the cached lists before it calls onFetchBuyBacks.
 */
package com.ralrovio.tradeins.buybacks

import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.TableAlign
import com.ralrovio.checkin.model.TableColumn
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * The constructor values for user, store, organization and feature type go only into the initial
 * State, so later code reads them from state.value. The repositories are held as fields for the
 * model's own calls.
 */
class TradeInsScreenModel(
    user: User,
    store: Store,
    organization: Organization,
    featureType: CheckinFeatureTypes,
    private val tradeInsRepository: TradeInsRepository,
    private val organizationRepository: OrganizationRepository,
    private val utilRepository: UtilRepository,
    private val customerRepository: CustomerRepository,
    private val checkInRepository: CheckInRepository,
    private val deviceRepository: DeviceRepository,
) : StateScreenModel<TradeInsScreenModel.State>(
    State(
        user = user,
        store = store,
        organization = organization,
        featureType = featureType,
        selectedTab = 2
    )
) {

    /**
     * A MutableSharedFlow created with default arguments has no replay. An event emitted while
     * nothing collects eventsFlow is therefore lost, so screens must collect before events matter.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()

    /**
     * Declared for serializing buyback work. The code that locks it is elsewhere in the class.
     */
    private val buybacksMutex = Mutex()

    /**
     * Events are one-shot actions such as navigation or notifications, kept apart from the
     * persistent State. Notification defaults to SUCCESS unless the caller passes a type.
     */
    sealed class Events {
        data object OnCreateQuote : Events()
        data class OnNewBuyBack(val id: String) : Events()
        data class OnOpenBuyBack(val id: String) : Events()
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()
    }

    /**
     * A failure in refreshWifiSettings is printed and swallowed, so the rest of init still runs
     * and the columns are always built.
     */
    init {
        try {
            refreshWifiSettings()
        } catch (e: Throwable) {
            e.printStackTrace()
        }

        // Carrier Lock column is only displayed when the trade-in mode is not manual
        if (organization.tradeinMode != TradeinModes.MANUAL) {
            mutableState.update {
                val col = TableColumn(
                    columnName = MR.strings.carrier_lock.localized(),
                    width = 146.dp,
                    alignment = TableAlign.CENTER
                )
                it.copy(columns = state.value.columns + listOf(col))
            }
        }

        // The IMEI/serial column is added for every organization. It follows Carrier Lock when
        // that column is present.
        mutableState.update {
            val col = TableColumn(
                columnName = AR.strings.imei_serial_number.localized(),
                width = 146.dp,
                alignment = TableAlign.CENTER
            )
            it.copy(columns = state.value.columns + listOf(col))
        }

        // Only an explicit true selects this branch, so null counts as false. This branch adds two
        // columns, Profit (100dp) and a wider ship-by column (150dp).
        if (organization.allowEditTradeinPricing == true) {
            mutableState.update {
                val columns = listOf(
                    TableColumn(
                        columnName = MR.strings.buyback_summary_profit.localized(),
                        width = 100.dp,
                        alignment = TableAlign.CENTER
                    ),
                    TableColumn(
                        columnName = MR.strings.ship_by_for_guaranteed_pricing.localized(),
                        width = 150.dp,
                        alignment = TableAlign.CENTER,
                        textAlign = TextAlign.Center
                    )
                )
                it.copy(columns = state.value.columns + columns)
            }
        } else {
            mutableState.update {
                // When pricing is not editable, a single column is added: Campaign (110dp) if
                // campaigns are allowed, otherwise ship-by at the narrower 120dp.
                val col = if (state.value.organization.allowCampaigns) TableColumn(
                    columnName = AR.strings.campaign.localized(),
                    width = 110.dp,
                    alignment = TableAlign.CENTER,
                    textAlign = TextAlign.Center,
                ) else TableColumn(
                    columnName = MR.strings.ship_by_for_guaranteed_pricing.localized(),
                    width = 120.dp,
                    alignment = TableAlign.CENTER,
                    textAlign = TextAlign.Center,
                )

                it.copy(columns = state.value.columns + listOf(col))
            }
        }


        mutableState.update {
            val columns = listOf(
                TableColumn(
                    columnName = MR.strings.trade_in_date.localized(),
                    width = if(organization.allowEditTradeinPricing == true) 160.dp else 220.dp,
                    alignment = TableAlign.CENTER
                ),
                TableColumn(
                    columnName = MR.strings.checkins_table_column_status.localized(),
                    width = 146.dp,
                    alignment = TableAlign.CENTER
                ),
            )
            it.copy(columns = state.value.columns + columns)
        }

        screenModelScope.launchDefault {
            // warningAccepted becomes true only if all three warning IDs from state appear in the
            // refreshed list. If the list is missing any one of them, or the refresh fails, the
            // flag keeps its value.
            utilRepository.refreshSliderWarningsIds().onSuccess { warningIds ->
                if (state.value.excessWeightWarningId in warningIds && state.value.additionalFeesWarningId in warningIds && state.value.averageHealthWarningId in warningIds) {
                    mutableState.update { it.copy(warningAccepted = true) }
                }
            }.onFailure {
                it.printStackTrace()
            }
        }

        // distinctUntilChanged skips emissions where requestChecks did not change. collectLatest
        // cancels handling of an older list when a newer one arrives.
        screenModelScope.launchDefault {
            mutableState
                .map { it.requestChecks }
                .distinctUntilChanged()
                .stateIn(this)
                .collectLatest { requestChecks ->
                    if (requestChecks.isNotEmpty()) {
                        // Each emission acts on at most one check, the first that needs
                        // confirmation. Any others are reached only if the list changes again.
                        requestChecks.firstOrNull { it.state == CONFIRMATION_NEEDED }?.let {
                            markRequestCheck(it.number)
                        }
                    }
                }
        }
    }

    /**
     * Clearing the lists and setting page 0 with pageSize 20 makes the following fetch start from
     * an empty first page, not append to old results.
     */
    fun onReFetchBuybacks() {
        mutableState.update {
            it.copy(
                tradeInInfos = listOf(),
                pageSize = 20,
                page = 0,
                buyBacks = listOf()
            )
        }

        onFetchBuyBacks()
    }

}
