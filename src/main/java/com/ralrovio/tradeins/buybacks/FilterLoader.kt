/*
 * Restores the buyback screen's saved table filters for the current store, then keeps the buyback
 * list in step with the search query. load first requests credits and payout methods, then reads
 * the stored BUYBACK filters and writes any date and status choices into the model's state.
 * Finally it collects the query from state, reloading buybacks under the model's mutex whenever
 * the query changes, so the call keeps suspending while that flow stays active.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.isStatusless
import com.ralrovio.checkin.base.uiControls.getDateFilter
import com.ralrovio.checkin.server.model.device.DateFilter
import com.ralrovio.checkin.server.model.device.SearchFilters
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlin.time.DurationUnit
import kotlin.time.toDuration

/**
 * Holds no state of its own; every read and write goes through the given model.
 */
internal class FilterLoader(private val model: TradeInsScreenModel) {

    suspend fun load() {
        model.getAdCentralCredits()
        model.getPayoutMethods()
        (model.checkInRepository.findTableFilterByFeature(
            model.state.value.store.id, CheckinFeatureTypes.BUYBACK
        )).forEach {
            // Each saved item overwrites its state field, so with several items of one kind the
            // last wins; other item kinds are skipped. Status strings not listed become CANCELLED,
            // and any statusless modes are then dropped.
            when (val data = it.data) {
                is TableFilterItem.Date -> {
                    // Unknown or unusable saved filter: fall back to everything from 2020 up to tomorrow.
                    val filter = SearchFilters.getByName(data.type)?.getDateFilter() ?: DateFilter(
                        SearchFilters.ALL_TIME,
                        Instant.parse("2020-01-01T00:00:00Z"),
                        Clock.System.now().plus(1.toDuration(DurationUnit.DAYS))
                    )

                    // Only the selected date filter changes; copy keeps every other state field.
                    model.updateState { state ->
                        state.copy(
                            dateFilterSelected = filter,
                        )
                    }
                }

                is TableFilterItem.Status -> model.updateState { state ->
                    state.copy(statusFilter = data.statuses.map { status ->
                        when (status) {
                            "SHIPPED" -> TradeinStatusModes.SHIPPED
                            "STARTED" -> TradeinStatusModes.STARTED
                            "LABEL_SENT" -> TradeinStatusModes.LABEL_SENT
                            "SOLD_ELSEWHERE" -> TradeinStatusModes.SOLD_ELSEWHERE
                            "CANCELLED" -> TradeinStatusModes.CANCELLED
                            "PROCESSING" -> TradeinStatusModes.PROCESSING
                            "PURCHASED" -> TradeinStatusModes.PURCHASED
                            "COMPLETED" -> TradeinStatusModes.COMPLETED
                            "APPROVED" -> TradeinStatusModes.APPROVED
                            else -> TradeinStatusModes.CANCELLED
                        }
                    }
                        .filterNot { it.isStatusless() })
                }

                else -> Unit
            }

        }

        // Reload the buybacks whenever the search query changes.
        model.state.map { it.query }.distinctUntilChanged().mapLatest {
            // mapLatest cancels a reload still waiting on or holding the lock once a newer query
            // arrives, and the mutex keeps this reload from overlapping other work guarded by the
            // same lock.
            model.buybacksMutex.withLock {
                model.getBuyBacks()
            }
        }.collect()
    }
}
