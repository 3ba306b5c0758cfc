/*
 * Drives BuyBackQuotesScreenModel against the in-memory server from ServerTest and checks its
 * state and its events. Each test seeds server lists, builds a model through openModel, then acts
 * through the model's on… methods. It waits on the state flow with await, or on collected events
 * with awaitEvent, because the model's work runs asynchronously. Results are checked both in the
 * model's state and in the server's stored lists. A shared scope collects events into one
 * synchronized list, and each test's collectors are cancelled after it.
 */
package com.ralrovio.tradeins.quotes

import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceCarrierModes
import com.adcentral.client.model.device.DeviceModel
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.server.InMemoryDeviceRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.quotes.BuyBackQuotesScreenModel.Events
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach

/**
 * Every test gets a fresh instance, so the event list and the collector scope are per test, while
 * server, store and the repositories come from ServerTest.
 */
class BuyBackQuotesScreenModelTest : ServerTest() {
    private val devices = InMemoryDeviceRepository(server)
    private val user = User(id = "user-1", firstName = "Store", lastName = "Clerk", email = "clerk@example.com")
    /**
     * Unconfined runs a launched collector in place up to its first suspension, so it is
     * subscribed before openModel returns and no early event is lost.
     */
    private val collectors = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Synchronized because collectors append on whichever thread emits while the test thread reads
     * it.
     */
    private val events = Collections.synchronizedList(mutableListOf<Events>())

    /**
     * Cancelling the scope stops every collector this test launched, so no model keeps appending
     * after its test ends.
     */
    @AfterEach
    fun stopCollecting() = collectors.cancel()

    /** The model as the quotes screen builds it, with its events collected into [events]. */
    private fun openModel() = BuyBackQuotesScreenModel(
        user, store, organization, tradeIns, organizations, devices, customers, null
    ).also { model -> collectors.launch { model.eventsFlow.collect { events += it } } }

    /**
     * The returned value is read as a State, so callers can both wait on a condition and assert on
     * the state that met it.
     */
    private suspend fun BuyBackQuotesScreenModel.await(predicate: (BuyBackQuotesScreenModel.State) -> Boolean) =
        awaitFirst(state, predicate)

    /**
     * Polls every 10 ms and gives up after 20 s with a timeout exception, which fails the test
     * instead of hanging it.
     */
    private suspend fun awaitEvent(predicate: (Events) -> Boolean): Events = withTimeout(20_000) {
        // The list can already hold older events, so callers clear it first when they need a fresh
        // notification.
        while (events.none(predicate)) delay(10)
        events.first(predicate)
    }

    /**
     * Each quote's creation time is the minute offset in seconds past one fixed instant, so a
     * higher minute is newer, and its uuid carries the same minute for easy assertions.
     */
    private fun addQuote(customerId: Int, deviceModelId: Int, minute: Int) = TradeinQuote(
        id = server.nextId(),
        uuid = "quote-$minute",
        customerId = customerId,
        deviceModelId = deviceModelId,
        status = TradeinQuoteStatuses.INITIAL,
        creationTime = Instant.fromEpochSeconds(1_700_000_000L + minute * 60L),
        storeId = store.id,
    ).also { server.quotes.add(it) }

    @Test
    fun `the quotes list opens on its first page, pages, searches and edits the open quote's customer`() = runBlocking<Unit> {
        (1..24).forEach { addQuote(customerId = 1, deviceModelId = 1, minute = it) }
        // The 25th quote is the newest and the only one for customer 2, so it leads the list and
        // is the only hit for that customer's search.
        addQuote(customerId = 2, deviceModelId = 2, minute = 25)
        val model = openModel()

        // 25 quotes with 20 on the first page, newest first, so quote-25 heads the page.
        val firstPage = model.await { it.tradeinQuotes.size == 20 }.tradeinQuotes
        assertEquals("quote-25", firstPage.first().uuid)
        // The fetch is skipped while the mutex is held, so waiting for the initial load to release
        // it keeps the next call from being a no-op.
        withTimeout(20_000) { while (model.tradeinQuotesMutex.isLocked) delay(10) }
        model.onFetchTradeinQuotes()
        // The second page adds the remaining 5, giving 20 + 5 = 25.
        model.await { it.tradeinQuotes.size == 25 }

        // The search matches customer 2's name, which only the newest quote carries.
        model.onSearch("carter")
        val found = model.await { it.queryTradeinQuotes == "carter" && it.tradeinQuotes.isNotEmpty() }.tradeinQuotes
        assertEquals(listOf("quote-25"), found.map { it.uuid })

        model.onTradeinQuoteDetails(found.single())
        val ben = found.single().customer!!
        // Editing through the open quote must update both the server record and the selected
        // quote's embedded customer, checked in that order below.
        model.onEditSelectedCustomer(ben.copy(email = "ben.carter@example.com"))
        model.await { it.selectedTradeinQuote?.customer?.email == "ben.carter@example.com" }
        assertEquals("ben.carter@example.com", server.customers.first { it.id == ben.id }.email)
        // Passing null closes the details, which clears the selection at once with no wait.
        model.onTradeinQuoteDetails(null)
        assertNull(model.state.value.selectedTradeinQuote)
    }

    @Test
    fun `customers are found, paged, selected, created and edited past the duplicate checks`() = runBlocking<Unit> {
        (1..22).forEach { server.customers.add(Customer(id = 100 + it, organizationId = 1, name = "Zed $it", phoneNumber = "700000%04d".format(it))) }
        val model = openModel()
        // 24 means the server already held 2 customers before the 22 seeded here, while the first
        // page still stops at 20.
        model.await { it.customers.size == 20 && it.totalCustomers == 24 }

        model.onSetCustomerQuery("zed")
        // Filtering by the query drops the 2 existing customers, so the total falls to 22 with 20
        // shown.
        model.await { it.customerInput == "zed" && it.customers.size == 20 && it.totalCustomers == 22 }
        // Fetching the next page brings the remaining 2, giving 22.
        model.onFetchCustomers()
        model.await { it.customers.size == 22 }

        model.onSetCustomerQuery("carter")
        val ben = model.await { it.customerInput == "carter" && it.customers.size == 1 }.customers.single()
        model.onSelectCustomer(ben)
        assertEquals(ben, model.state.value.selectedCustomer)
        model.onSelectCustomer(null)

        val cara = Customer(organizationId = 1, firstName = "Cara", lastName = "Diaz", name = "Cara Diaz", email = "cara@example.com")
        // Reusing an existing customer's phone number must be refused before anything is created,
        // with an error notification and the duplicate flag set.
        model.onSaveCustomer(cara.copy(phoneNumber = ben.phoneNumber))
        assertEquals(NotificationType.ERROR, (awaitEvent { it is Events.Notification } as Events.Notification).type)
        assertTrue(model.state.value.phoneNumberDuplicated)
        assertTrue(server.customers.none { it.name == "Cara Diaz" })

        // With a new phone number the save goes through, and the created customer becomes the
        // selection.
        model.onSaveCustomer(cara.copy(phoneNumber = "5550001111"))
        val created = model.await { it.selectedCustomer?.name == "Cara Diaz" }.selectedCustomer!!
        assertTrue(server.customers.any { it.id == created.id })

        // Clearing the list makes the next awaitEvent wait for this edit's notification rather
        // than the earlier one.
        events.clear()
        // The email belongs to an existing customer, so this edit is refused with the email flag
        // set.
        model.onEditCustomer(created.copy(email = "ana@example.com"))
        awaitEvent { it is Events.Notification }
        assertTrue(model.state.value.customerEmailDuplicated)
        // An edit that changes only the name passes both checks and is written to the server.
        model.onEditCustomer(created.copy(lastName = "Diaz-Ruiz", name = "Cara Diaz-Ruiz"))
        model.await { it.selectedCustomer?.name == "Cara Diaz-Ruiz" }
        assertEquals("Cara Diaz-Ruiz", server.customers.first { it.id == created.id }.name)
    }

    @Test
    fun `a device model is searched, paged and priced by capacity and carrier`() = runBlocking<Unit> {
        server.deviceBrands[3] = "Google"
        (1..22).forEach { server.deviceModels.add(DeviceModel(id = 200 + it, name = "Pixel %02d".format(it), brandId = 3)) }
        val model = openModel()
        // 22 seeded models fill the 20-row first page.
        model.await { !it.loading && it.deviceModels.size == 20 }

        model.onSearchModels("pixel")
        model.await { it.queryModels == "pixel" && it.deviceModels.size == 20 }
        // Paging is skipped while a fetch holds the lock, as a second scroll to the end would be.
        withTimeout(20_000) { while (model.modelMutex.isLocked) delay(10) }
        // The second page adds the last 2 matches.
        model.onFetchMoreModels()
        model.await { it.deviceModels.size == 22 }

        model.onSearchModels("iphone")
        val iphone = model.await { it.queryModels == "iphone" && it.deviceModels.isNotEmpty() }.deviceModels.single()
        model.onSelectDeviceModel(iphone)
        // The largest capacity is picked, and priced at the best of its carriers.
        val priced = model.await { it.selectedDeviceCapacity?.capacity == 256 && it.estimatedPrice == 450 }
        // Capacities are listed ascending, and the largest, 256, is the one chosen on selection.
        assertEquals(listOf(128, 256), priced.deviceModelCapacities.map { it.capacity })
        // Picking the model clears the search, and the list comes back from its first page.
        model.await { it.queryModels == "" && it.deviceModels.size == 20 }

        // The smaller capacity prices lower, at 400 against 450.
        model.onSelectCapacity(priced.deviceModelCapacities.first())
        model.await { it.estimatedPrice == 400 }
        // A locked carrier lowers the 128 price from 400 to 320.
        model.onSelectCarrierStatus(DeviceCarrierModes.LOCKED)
        model.await { it.estimatedPrice == 320 }
    }

    @Test
    fun `a quote is sent only when complete, then the form is reset and the list reloaded`() = runBlocking<Unit> {
        val model = openModel()
        // Waits until the first customers and models have loaded, since the test picks both from
        // the state.
        model.await { !it.loading && it.customers.isNotEmpty() && it.deviceModels.isNotEmpty() }

        val ana = model.state.value.customers.first { it.id == 1 }
        val galaxy = model.state.value.deviceModels.first { it.id == 2 }
        model.onSelectDeviceModel(galaxy)
        // Selecting the model also chooses a capacity, priced at 300 here.
        model.await { it.selectedDeviceCapacity != null && it.estimatedPrice == 300 }
        model.onSelectCarrierStatus(DeviceCarrierModes.UNLOCKED)

        // No customer yet: nothing is sent and nothing is said.
        model.sendQuote()
        // The flag returns to false even when nothing is sent, and the short delay gives any stray
        // send or notification time to show up.
        model.await { !it.sendingQuote }
        delay(100)
        assertTrue(server.quotes.isEmpty())
        assertTrue(events.none { it is Events.Notification })

        // A customer the server does not know fails the send.
        model.onSelectCustomer(ana.copy(id = 999))
        model.sendQuote()
        val failed = awaitEvent { it is Events.Notification } as Events.Notification
        assertEquals("Something went wrong" to NotificationType.ERROR, failed.title to failed.type)
        assertTrue(server.quotes.isEmpty())

        // Clears the failure notification so the next wait sees only the success.
        events.clear()
        model.onSelectCustomer(ana)
        model.sendQuote()
        val sent = awaitEvent { it is Events.Notification } as Events.Notification
        assertTrue(sent.title.startsWith("Quote sent"))
        val quote = server.quotes.single()
        // Customer, model, chosen capacity and price all come from the state built up above.
        assertEquals(listOf(1, 2, 3, 300), listOf(quote.customerId, quote.deviceModelId, quote.deviceModelCapacityId, quote.estimatedPrice))
        // After a send the list reloads to hold only the new quote, and the form fields are reset
        // to empty and zero.
        val reset = model.await { it.tradeinQuotes.map { q -> q.uuid } == listOf(quote.uuid) }
        assertNull(reset.selectedCustomer)
        assertNull(reset.selectedDeviceModel)
        assertEquals(0, reset.estimatedPrice)
    }

    @Test
    fun `SMS templates get saved defaults on first open and save the placeholders, not the preview`() = runBlocking<Unit> {
        val model = openModel()
        // Opening with no stored settings writes the default templates, which the state then
        // mirrors.
        val opened = model.await { !it.loading }
        val saved = server.tradeinStoreSettings.single { it.storeId == store.id }
        assertEquals("Hi @customer, we can buy your @device at @storename for @offer. Visit us at @storeaddress.", saved.quotesInitialSms)
        assertEquals(saved.quotesInitialSms, opened.initialSms)
        assertEquals(saved.quotesRetargetSms, opened.retargetSms)
        // The preview swaps each placeholder for fixture values, while the templates keep the raw
        // @-tokens.
        assertTrue(opened.replacedInitialSms.startsWith("Hi Sam, we can buy your iPhone 15 Pro Max at Sample Device Shop for \$450."))

        // Editing a template recomputes its preview at once, without a wait.
        model.onInitialSmsChange("Hello @customer, @offer for your @device")
        assertEquals("Hello Sam, \$450 for your iPhone 15 Pro Max", model.state.value.replacedInitialSms)
        model.onSaveSmsSettings()
        awaitEvent { it is Events.Notification }
        // The placeholder text is stored rather than the preview, and the retarget template stays
        // as it was.
        assertEquals("Hello @customer, @offer for your @device", tradeIns.getTradeinStoreSettings(store.id)!!.quotesInitialSms)
        assertEquals(saved.quotesRetargetSms, tradeIns.getTradeinStoreSettings(store.id)!!.quotesRetargetSms)
    }

    @Test
    fun `trade in now creates a trade-in for the quote's customer and asks for an iOS test of an Apple phone`() = runBlocking<Unit> {
        // Device model 1 belongs to the brand for which an iOS smartphone test is expected.
        val quote = addQuote(customerId = 2, deviceModelId = 1, minute = 1)
        val model = openModel()

        model.onTradeinNow(quote)
        val event = awaitEvent { it is Events.TradeInNow } as Events.TradeInNow
        // The pushed event names the device type and test kind, and the created buy-back belongs
        // to the quote's customer.
        assertEquals(DeviceTypes.SMARTPHONE to DeviceTestTypes.IOS, event.deviceType to event.testType)
        assertEquals(2, tradeIns.getBuyBack(event.tradeIn.uuid)!!.customerId)
    }

    @Test
    fun `a quote named on opening is selected once its page arrives`() = runBlocking<Unit> {
        (1..3).forEach { addQuote(customerId = 1, deviceModelId = 1, minute = it) }
        // The opening quote name is given in upper case yet matches quote-2, and the selection
        // waits until that quote's page has loaded.
        val model = BuyBackQuotesScreenModel(user, store, organization, tradeIns, organizations, devices, customers, "QUOTE-2")
        assertEquals("quote-2", model.await { it.selectedTradeinQuote != null }.selectedTradeinQuote!!.uuid)
    }

    @Test
    fun `trade in now from a store the server does not know says so and pushes nothing`() = runBlocking<Unit> {
        val quote = addQuote(customerId = 2, deviceModelId = 1, minute = 1)
        // Built directly because its store is unknown to the server, so events are collected by
        // hand below.
        val model = BuyBackQuotesScreenModel(user, store.copy(id = 99), organization, tradeIns, organizations, devices, customers, null)
        collectors.launch { model.eventsFlow.collect { events += it } }

        model.onTradeinNow(quote)
        val error = awaitEvent { it is Events.Notification } as Events.Notification
        assertEquals(NotificationType.ERROR, error.type)
        assertTrue(events.none { it is Events.TradeInNow } && server.buyBacks.isEmpty())
    }

    @Test
    fun `diagnostic credits are requested in multiples of 50 and never granted`() = runBlocking<Unit> {
        val model = openModel()
        model.await { !it.loading }
        model.onCreditsClick(true)

        // 75 is not a multiple of 50, so requesting it leaves the credits marked invalid.
        model.onCreditsChange("75")
        assertEquals(" 2 Trade-Ins", model.state.value.adCoinsToTradeIns)
        model.onRequestCredits()
        assertFalse(model.state.value.validCredits)

        // 100 passes the multiple-of-50 check and enables submit.
        model.onCreditsChange("100")
        assertEquals("USD 100.0" to true, model.state.value.totalCreditsValue to model.state.value.allowSubmitCredits)
        model.onRequestCredits()
        // The request is sent asynchronously, so the test polls the server's list for it.
        withTimeout(20_000) { while (server.creditRequests.isEmpty()) delay(10) }
        assertEquals("100", server.creditRequests.single().diagnosticCredits)
        assertTrue(model.state.value.showSucceedSubmit)
        // A request is only recorded, and the success view shows while the actual balance stays 0.
        assertEquals(0, model.state.value.actualDiagnosticCredits)
    }

    @Test
    fun `the quotes tutorial opens nothing and fails nothing where there is no desktop browser`() = runBlocking<Unit> {
        val failures = Collections.synchronizedList(mutableListOf<Throwable>())
        // Kept so the finally block can put back the handler that was in place before.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // Only this model's failures count: other tests' models may still be running.
        Thread.setDefaultUncaughtExceptionHandler { _, error ->
            if (error.stackTrace.any { it.methodName.contains("QuotesTutorial") }) failures += error
        }
        try {
            openModel().openQuotesTutorial()
            // Gives the tutorial's background work time to fail before the handler is restored.
            delay(300)
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
        assertTrue(failures.isEmpty(), failures.joinToString())
    }
}
