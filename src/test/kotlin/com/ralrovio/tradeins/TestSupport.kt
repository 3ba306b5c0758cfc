/*
 * Gives each test class a freshly seeded in-memory server, repositories that read and write it,
 * and helpers that seed trade-ins and saved filters. JUnit calls setMainDispatcher before each
 * test, so screen models that launch on Main run at once on an unconfined test dispatcher. After
 * each test, endModels disposes the coroutine scopes of models made outside a screen, and only
 * then is Main reset. Every repository wraps the same server, so tests assert on its lists
 * directly. gatedTradeIns and awaitFirst let a test subscribe to a model's events before the
 * model's first load can answer.
 */
package com.ralrovio.tradeins

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilter
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.server.AdCentralServer
import com.adcentral.server.InMemoryCustomerRepository
import com.adcentral.server.InMemoryOrganizationRepository
import com.adcentral.server.InMemoryTradeInsRepository
import com.adcentral.server.InMemoryUserRepository
import com.ralrovio.checkin.base.uiControls.getDateFilter
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.device.SearchFilters
import cafe.adriel.voyager.core.model.ScreenModelStore
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach

/** A fresh seeded stand-in server with its repositories, and a Main dispatcher for screenModelScope. */
@OptIn(ExperimentalCoroutinesApi::class)
open class ServerTest {
    /** The seeded server, with no printer chosen and without the seed's trade-ins: each test chooses and adds its own. */
    val server = AdCentralServer().apply { printerSettings.clear(); buyBacks.clear(); deviceTests.clear() }
    /**
     * All four repositories take this same server, so a write through one is read back through the
     * others and seen in the server's own lists.
     */
    val tradeIns = InMemoryTradeInsRepository(server)
    val customers = InMemoryCustomerRepository(server)
    val users = InMemoryUserRepository(server)
    val organizations = InMemoryOrganizationRepository(server)
    /**
     * Both are the first seeded entries; every helper that defaults a store id uses this store.
     */
    val store = server.stores.first()
    val organization = server.organizations.first()

    /**
     * UnconfinedTestDispatcher runs each Main launch on the calling thread until its first
     * suspension, so work a model starts from a test call is already under way when the call
     * returns.
     */
    @BeforeEach
    fun setMainDispatcher() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterEach
    fun resetMainDispatcher() {
        // Runs before resetMain, so the scopes are disposed while their coroutines can still reach
        // this test's Main dispatcher.
        endModels()
        Dispatchers.resetMain()
    }

    /**
     * Ends the coroutines of the screen models that the test made, as the screen model store does when
     * their screen goes. Models made outside a screen share one scope among the store's dependencies,
     * which would otherwise outlive the test and use the Main dispatcher of the next one.
     */
    private fun endModels() {
        // The store's dependency map is reached through its getter by reflection; the cast takes
        // each value to be a dependency paired with the callback that disposes it.
        @Suppress("UNCHECKED_CAST")
        val dependencies = ScreenModelStore::class.java.getMethod("getDependencies")
            .invoke(ScreenModelStore) as MutableMap<String, Pair<Any, (Any) -> Unit>>
        // removeAll both filters and disposes: each value that is a CoroutineScope has its
        // callback called and is then dropped, while all other dependencies stay in the store.
        dependencies.values.removeAll { (scope, onDispose) -> (scope is CoroutineScope).also { if (it) onDispose(scope) } }
    }

    /** Adds a trade-in to the server, as the trade-ins list does when one is created. */
    fun addBuyBack(buyBack: BuyBack = BuyBack(uuid = "bb-1", storeId = store.id)): BuyBack =
        buyBack.copy(id = if (buyBack.id == 0) server.nextId() else buyBack.id).also { server.buyBacks.add(it) }

    /** Saves TODAY as the store's date filter, so that a new model lists the trade-ins created now. */
    fun filterToday() = server.tableFilters.add(
        TableFilter(store.id, CheckinTableFilterTypes.DATE, CheckinFeatureTypes.BUYBACK, SearchFilters.TODAY.getDateFilter().let {
            // The saved item holds the TODAY range as computed now: the filter id's name plus its
            // start and end. A model that reads it back therefore lists what exists at this
            // moment.
            TableFilterItem.Date(store.id, it.id.name, it.startDate, it.endDate)
        })
    )

    /**
     * The trade-ins repository with getBuyBack held until [open] completes, so that a test can start
     * collecting a model's events before the model's first load answers.
     */
    fun gatedTradeIns(open: CompletableDeferred<Unit>): TradeInsRepository = object : TradeInsRepository by tradeIns {
        // Every other member delegates to tradeIns; only this call waits.
        override suspend fun getBuyBack(uuid: String): BuyBack? {
            // Suspends until the test completes open; if the test never does, the load never
            // returns.
            open.await()
            return tradeIns.getBuyBack(uuid)
        }
    }

    /** Waits (up to 20 s) for the first value of [flow] that matches [predicate]. */
    suspend fun <T> awaitFirst(flow: Flow<T>, predicate: (T) -> Boolean): T =
        withTimeout(20_000) { flow.first(predicate) }
}
