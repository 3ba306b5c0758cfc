/*
 * Drives the trade-ins list model end to end against the in-memory server. It covers listing,
 * paging and search; the date, status, payment and campaign filters that are saved and restored;
 * credits; printing and downloads; status changes through their modals; payout methods; CSV
 * export; and Wi-Fi settings. Each test seeds rows with add and builds a model with model(), which
 * starts collecting its events and blocks until the first load ends. The test then calls the
 * model's handlers and polls state, events or server lists with waitUntil. Printing is seen
 * through files under a per-test temporary directory.
 */
package com.ralrovio.tradeins.buybacks

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.checkin.CheckinTableFilterTypes
import com.adcentral.client.model.checkin.TableFilterItem
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinPayoutMethods
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInCampaign
import com.adcentral.localization.MR
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryDeviceRepository
import com.adcentral.server.InMemoryUtilRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.base.uiControls.getDateFilter
import com.ralrovio.checkin.model.DdlItem
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterSetting
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.server.model.device.SearchFilters
import com.ralrovio.tradeins.ServerTest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.util.Collections
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlin.time.Duration.Companion.days

class TradeInsScreenModelTest : ServerTest() {
    private val util = InMemoryUtilRepository(server)
    private val checkIns = InMemoryCheckInRepository(server)
    private val user = User(id = "user-1", firstName = "Sam", lastName = "Seller", email = "sam@example.com")
    /**
     * Synchronized because the collector appends from Default-dispatcher threads while the test
     * thread reads the list in waitUntil.
     */
    private val events = Collections.synchronizedList(mutableListOf<TradeInsScreenModel.Events>())
    /**
     * The collectors run in this scope, not the model's, so stop cancels them after each test.
     */
    private val scope = CoroutineScope(Dispatchers.Default)

    @TempDir
    lateinit var dir: File

    @BeforeEach
    fun folders() {
        // Points the printer folder and the temp folder at the per-test directory; printer()
        // writes printers.json and spooled() reads the spool folder under this same printers path.
        System.setProperty("ralrovio.printers.dir", File(dir, "printers").path)
        System.setProperty("ralrovio.temp", File(dir, "temp").path)
    }

    @AfterEach
    fun stop() = scope.cancel()

    /**
     * feature chooses the store list (BUYBACK) or the manager list (BUYBACK_MANAGER); repository
     * can be swapped so a test injects failures; modelStore lets a test give the model a store of
     * another organization.
     */
    private fun model(
        feature: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
        repository: TradeInsRepository = tradeIns,
        modelStore: Store = store,
    ) = TradeInsScreenModel(
        user, modelStore, organization, feature, repository, organizations, util, customers, checkIns, InMemoryDeviceRepository(server),
    ).also { model ->
        scope.launch { model.eventsFlow.collect { events += it } }
        waitUntil { !model.state.value.loading } // the first load, with the saved filters
    }

    /**
     * Each uuid joins the index and a fresh server id, so repeated calls never collide. By default
     * a row is a PURCHASED trade-in of customer 1 created now, and change can alter any field
     * before the row is stored. Returns the stored copies, which carry their assigned ids.
     */
    private fun add(n: Int = 1, storeId: Int = store.id, change: (BuyBack) -> BuyBack = { it }) = (1..n).map {
        addBuyBack(change(BuyBack(uuid = "uuid-$it-${server.nextId()}", storeId = storeId, customerId = 1, createdAt = Clock.System.now(), status = TradeinStatusModes.PURCHASED)))
    }

    /**
     * Polls every 10 ms and fails with a timeout after 20 s; runBlocking holds the test thread
     * while the model works on its own dispatchers.
     */
    private fun waitUntil(condition: () -> Boolean) = runBlocking {
        withTimeout(20_000) { while (!condition()) delay(10) }
    }

    /**
     * Matches on the localized text, so callers pass either a localized resource string or a
     * message taken from the server.
     */
    private fun waitForEvent(message: String) = waitUntil { events.any { it is TradeInsScreenModel.Events.Notification && it.message == message } }

    @Test
    fun `the store list loads with the saved filter, loads more and searches by BB- id`() {
        // There are 25 rows of this store plus one of store 99 that must never be listed. Pages
        // hold 20, so the first load shows 20 rows of a total of 25, and load more brings the
        // other 5.
        add(25)
        add(1, storeId = 99)
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 20 }
        assertEquals(25, model.state.value.totalBuybacks)
        assertEquals("Ana Lopez", model.state.value.customers[1]?.name)
        model.onFetchMoreItems()
        waitUntil { model.state.value.buyBacks.size == 25 }
        val wanted = model.state.value.buyBacks[3].uuid
        // A BB- prefix followed by a uuid narrows the list to that one row; the bare query bb then
        // gives a full first page of 20 again.
        model.onSearch("BB-$wanted")
        waitUntil { model.state.value.buyBacks.map { it.uuid } == listOf(wanted) }
        model.onSearch("bb")
        waitUntil { model.state.value.buyBacks.size == 20 }
    }

    @Test
    fun `the manager list holds the organization's trade-ins with their store, and filters by payment status`() {
        add(2)
        // Of the three trade-ins, only one is PAID, so the payment filter leaves one row and the
        // total drops to 1.
        add(1) { it.copy(paymentStatus = TradeinPaymentStatus.PAID) }
        val model = model(CheckinFeatureTypes.BUYBACK_MANAGER)
        // No filter is saved here, so the date range is chosen on the model.
        model.onDateFilter(SearchFilters.TODAY.getDateFilter())
        waitUntil { model.state.value.buyBacks.size == 3 }
        assertEquals(store.name, model.state.value.buyBacks.first().store?.name)
        model.setSelectedPaymentStatuses(listOf(TradeinPaymentStatus.PAID))
        waitUntil { model.state.value.buyBacks.size == 1 && model.state.value.totalBuybacks == 1 }
    }

    @Test
    fun `date and status filters are saved and a new model restores them`() {
        add(1)
        add(1) { it.copy(status = TradeinStatusModes.SHIPPED) }
        // This row was created three days ago, outside TODAY but inside LAST_SEVEN_DAYS. The
        // seven-day range lists 3 rows, and adding the SHIPPED filter keeps 2.
        addBuyBack(BuyBack(uuid = "old", storeId = store.id, createdAt = Clock.System.now() - 3.days, status = TradeinStatusModes.SHIPPED))
        val model = model()
        model.onDateFilter(SearchFilters.LAST_SEVEN_DAYS.getDateFilter())
        waitUntil { model.state.value.buyBacks.size == 3 }
        // Statuses are chosen by their translated labels, and the state holds the statuses those
        // labels map to.
        model.onStatusFilter(listOf(TradeinStatusModes.SHIPPED.translate()))
        waitUntil { model.state.value.buyBacks.size == 2 }
        // A second model on the same server must restore the saved seven-day range and SHIPPED
        // filter on its first load, and show the same 2 rows.
        val restored = model()
        waitUntil { restored.state.value.buyBacks.size == 2 }
        assertEquals(SearchFilters.LAST_SEVEN_DAYS, restored.state.value.dateFilterSelected.id)
        assertEquals(listOf(TradeinStatusModes.SHIPPED), restored.state.value.statusFilter)
    }

    @Test
    fun `a label shared by two statuses picks both, and picking every status saves all of them`() {
        val model = model()
        // STARTED's label is shared with APPROVED, so picking it selects both, in that order.
        model.onStatusFilter(listOf(TradeinStatusModes.STARTED.translate()))
        waitUntil { model.state.value.statusFilter == listOf(TradeinStatusModes.STARTED, TradeinStatusModes.APPROVED) }
        // distinct drops the repeated labels. Every status must still be chosen, and the saved
        // filter lists every name in entries order.
        model.onStatusFilter(TradeinStatusModes.entries.map { it.translate() }.distinct())
        waitUntil { model.state.value.statusFilter == TradeinStatusModes.entries }
        assertEquals(TradeinStatusModes.entries.map { it.name }, (server.tableFilters.single { it.type == CheckinTableFilterTypes.STATUS }.data as TableFilterItem.Status).statuses)
    }

    @Test
    fun `the campaign filter keeps the campaign trade-ins`() {
        // Only the first row is linked to a campaign; DdlItem(true) keeps campaign rows, so one id
        // remains.
        val (campaign) = add(2)
        server.campaigns.add(TradeInCampaign(tradeinId = campaign.id))
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 2 }
        model.onCampaignFilter(listOf(DdlItem(true)))
        waitUntil { model.state.value.buyBacks.map { it.id } == listOf(campaign.id) }
    }

    @Test
    fun `a failed page keeps the offset, so that the next load more asks for it again`() {
        add(25)
        filterToday()
        // The model reads answer on its own coroutine. Setting it false makes searchBuyBacks
        // return null instead of a page.
        var answer = true
        val failing = object : TradeInsRepository by tradeIns {
            override suspend fun searchBuyBacks(
                storeId: Int, offset: Int, limit: Int, query: String, startDate: Instant, endDate: Instant,
                status: List<TradeinStatusModes>?, isCampaign: List<Boolean>?,
            ) = if (answer) tradeIns.searchBuyBacks(storeId, offset, limit, query, startDate, endDate, status, isCampaign) else null
        }
        val model = model(repository = failing)
        waitUntil { model.state.value.buyBacks.size == 20 }
        answer = false
        // The failed load more raises error_loading_tradeins and leaves buybackOffset at 0. The
        // next onFetchMoreItems therefore asks for the second page again and reaches 25 rows.
        model.onFetchMoreItems()
        waitForEvent(MR.strings.error_loading_tradeins.localized())
        waitUntil { model.state.value.buybackOffset == 0 }
        answer = true
        model.onFetchMoreItems()
        waitUntil { model.state.value.buyBacks.size == 25 }
    }

    @Test
    fun `the server's error on the credits stops the new trade-in`() {
        // The store belongs to organization 99, which the server lacks. The credits lookup fails,
        // its server message reaches the events unchanged, and no trade-in is created.
        val model = model(modelStore = store.copy(organizationId = 99))
        model.onAddBuyBack()
        waitForEvent("Organization 99 not found")
        assertTrue(server.buyBacks.isEmpty())
    }

    @Test
    fun `a label that fails to print is reported and the next one still prints`() {
        add(2)
        filterToday()
        // A connected default label printer with A4 paper, on which each of the two checked labels
        // fails. One notification per row is needed, so the count must reach 2.
        printer(PrinterType.LABEL, PrinterPaperSize.A4)
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 2 }
        model.onCheckAll()
        waitUntil { model.state.value.checkedRows.size == 2 }
        model.onPrintLabels()
        waitUntil { events.count { it is TradeInsScreenModel.Events.Notification && it.message == MR.strings.buyback_label_error_printing_trade_in_label.localized() } == 2 }
    }

    @Test
    fun `selling elsewhere a trade-in the server no longer has is reported and logs nothing`() {
        val model = model()
        // This trade-in was never added to the server, so the status update fails, yet the modal
        // still closes.
        model.onOpenSoldElseWhereModal(BuyBack(id = 5, uuid = "gone", storeId = store.id))
        model.onSoldElseWhereTradeIn("Pawn shop", 80.0)
        waitForEvent(MR.strings.failed_update_status.localized())
        waitUntil { !model.state.value.showSoldElseWhereModal }
        assertTrue(server.activityFeeds.isEmpty())
    }

    @Test
    fun `adding a trade-in needs the credits it costs`() {
        val model = model()
        // The cost arrives asynchronously as 50. The organization has no credits yet, so the first
        // add only shows the not-enough-credits dialog.
        waitUntil { model.state.value.tradeInCost == 50 }
        model.onAddBuyBack()
        waitUntil { model.state.value.showNotEnoughCredits }
        assertTrue(server.buyBacks.isEmpty())

        // Exactly one cost's worth. The add then creates one trade-in, logs Created for it, sends
        // OnNewBuyBack with its uuid and sets lastEventWasAddBuyback.
        server.credits[organization.id] = 50
        model.onAddBuyBack()
        waitUntil { events.any { it is TradeInsScreenModel.Events.OnNewBuyBack } }
        val created = server.buyBacks.single()
        assertEquals(TradeInsScreenModel.Events.OnNewBuyBack(created.uuid), events.last { it is TradeInsScreenModel.Events.OnNewBuyBack })
        assertEquals(BuyBackActivityFeedItem.Created, server.activityFeeds.single { it.buybackId == created.id }.feedData)
        assertTrue(model.state.value.lastEventWasAddBuyback)
    }

    @Test
    fun `opening a trade-in sends its id, and the row is read again on return`() {
        val (row) = add(1)
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 1 }
        model.onOpenBuyback(row)
        waitUntil { TradeInsScreenModel.Events.OnOpenBuyBack(row.uuid) in events }
        assertEquals(row.uuid, model.state.value.lastBuybackOpen)
        // Changes the row on the server behind the model; onFetchOpenedBuyBack rereads the uuid
        // kept in lastBuybackOpen and replaces that row in the list.
        server.buyBacks[0] = row.copy(status = TradeinStatusModes.COMPLETED)
        model.onFetchOpenedBuyBack()
        waitUntil { model.state.value.buyBacks.single().status == TradeinStatusModes.COMPLETED }
    }

    /**
     * Saves a default setting with id type-1. When connected is null no printers.json is written;
     * otherwise the file lists this printer with its connected flag.
     */
    private fun printer(type: PrinterType, paperSize: PrinterPaperSize, connected: Boolean? = true) {
        server.printerSettings += PrinterSetting("$type-1", type, default = true, paperSize = paperSize)
        if (connected != null) File(dir, "printers").apply { mkdirs() }.resolve("printers.json")
            .writeText("""[{"id": "$type-1", "connected": $connected}]""")
    }

    /**
     * The files spooled for that printer id; a missing folder gives an empty list.
     */
    private fun spooled(type: PrinterType) = File(dir, "printers/spool/$type-1").listFiles().orEmpty().toList()

    @Test
    fun `labels print on the default label printer, once it is set and connected`() {
        val rows = add(2)
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 2 }
        model.onCheckAll()
        waitUntil { model.state.value.checkedRows.size == 2 }
        // Three attempts. With no label printer yet, printing_cannot_completed is shown. With a
        // printer marked disconnected, make_sure_printer_connected is shown. With a connected
        // printer, one PDF is spooled per row, and each file name holds the row's uuid in upper
        // case.
        model.onPrintLabels()
        waitForEvent(MR.strings.printing_cannot_completed.localized())
        printer(PrinterType.LABEL, PrinterPaperSize.LABEL_29MM, connected = false)
        model.onPrintLabels()
        waitForEvent(MR.strings.make_sure_printer_connected.localized())
        printer(PrinterType.LABEL, PrinterPaperSize.LABEL_29MM)
        model.onPrintLabels()
        waitUntil { spooled(PrinterType.LABEL).size == 2 && spooled(PrinterType.LABEL).all { it.readBytes().decodeToString().startsWith("%PDF") } }
        assertTrue(rows.all { row -> spooled(PrinterType.LABEL).any { row.uuid.uppercase() in it.name } })
    }

    @Test
    fun `trade-in PDFs print on the default PDF printer and download to the chosen path`() {
        // Both rows point at device test 7, so each trade-in has device details to print.
        server.deviceTests += DeviceTest.IOS(id = 7, deviceBasicInfo = DeviceBasicInfo(modelName = "iPhone 13", enclosureColor = "SPACE_GRAY"))
        val rows = add(2) { it.copy(testId = 7) }
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 2 }
        // Rows are checked one by one here, not with onCheckAll.
        rows.forEach { model.onCheck(it) }
        printer(PrinterType.PDF, PrinterPaperSize.A4)
        model.onPrintPdfs()
        waitUntil { spooled(PrinterType.PDF).size == 2 }
        val target = File(dir, "out/report.pdf")
        model.onDownload()
        assertTrue(model.state.value.showDownloadPdfDialog)
        // The chosen path is split per trade-in: report.pdf becomes report-<uuid>.pdf for each
        // checked row.
        model.onDownloadPdf(target.path)
        waitUntil { rows.all { File(dir, "out/report-${it.uuid}.pdf").isFile } }
    }

    @Test
    fun `the summary totals the range's trade-ins by model, grade and status, and prints`() {
        add(2) { it.copy(deviceModel = "iPhone 13", cost = 100.0, guaranteedPrice = 150.0) }
        add(1) { it.copy(deviceModel = "Pixel 7", cost = 50.0, guaranteedPrice = 60.0, status = TradeinStatusModes.SHIPPED) }
        // The cancelled row is left out of every total. Cost is 2 × 100 + 50 = 250. Profit is
        // guaranteed price minus cost: 2 × (150 − 100) + (60 − 50) = 110. Model counts are 1 and
        // 2, and status counts are PURCHASED 2 and SHIPPED 1.
        add(1) { it.copy(status = TradeinStatusModes.CANCELLED, cost = 999.0) }
        val model = model()
        model.onSummaryDateFilter(SearchFilters.TODAY.getDateFilter())
        // Opens the summary; the totals arrive asynchronously, so the test waits for the cost
        // before reading the rest.
        model.togglePopup(true)
        waitUntil { model.state.value.buybackSummaryCost == 250.0 }
        with(model.state.value) {
            assertTrue(showDashboardPopup)
            assertEquals(250.0, buybackSummaryCost)
            assertEquals(110.0, buybackSummaryProfit)
            assertEquals(listOf("Pixel 7" to 1, "iPhone 13" to 2), summaryDeviceModel.map { it.model to it.count })
            assertEquals(mapOf(TradeinStatusModes.PURCHASED to 2, TradeinStatusModes.SHIPPED to 1), summaryTradeInsStatus.associate { it.status to it.count })
            assertTrue(summaryDeviceGrading.isNotEmpty())
        }
        printer(PrinterType.PDF, PrinterPaperSize.A4)
        model.onSummaryPrint()
        waitUntil { spooled(PrinterType.PDF).any { it.name.endsWith("Trade-Ins-Summary-Report.pdf") } }
    }

    @Test
    fun `shipping asks for its details, then logs them with the new status`() {
        val (row) = add(1)
        filterToday()
        val model = model()
        waitUntil { model.state.value.buyBacks.size == 1 }
        // Choosing SHIPPED opens the details modal at once instead of saving; submitting it empty
        // raises all_fields_required and saves nothing.
        model.onUpdateBuybackStatus(row.uuid, row.status, TradeinStatusModes.SHIPPED, row.id)
        assertTrue(model.state.value.showShippingDetailsModal)
        model.submitShippingDetails()
        waitForEvent(MR.strings.all_fields_required.localized())
        model.updateTrackingNumber("1Z999")
        model.updateNotes("box 2")
        model.submitShippingDetails()
        // Two feed entries follow a complete submit: the shipping details with the store id, and
        // the change of status.
        waitUntil { !model.state.value.showShippingDetailsModal && server.activityFeeds.size == 2 }
        assertEquals(TradeinStatusModes.SHIPPED, server.buyBacks.single().status)
        waitUntil { model.state.value.buyBacks.single().status == TradeinStatusModes.SHIPPED }
        assertTrue(server.activityFeeds.any { it.feedData == BuyBackActivityFeedItem.ShippingDetails("1Z999", "box 2", store.id) })
    }

    @Test
    fun `a trade-in is cancelled or sold elsewhere from its row`() {
        val (first, second) = add(2)
        val model = model()
        // Cancelling stores the reason as cancellationDetail and sets CANCELLED. Selling elsewhere
        // sets SOLD_ELSEWHERE and logs the buyer and price with the store id.
        model.onOpenCancelModal(first)
        model.onCancelTradeIn("customer left")
        waitUntil { !model.state.value.showCancelModal && server.activityFeeds.isNotEmpty() }
        assertEquals(TradeinStatusModes.CANCELLED, server.buyBacks[0].status)
        assertEquals("customer left", server.buyBacks[0].cancellationDetail)
        model.onOpenSoldElseWhereModal(second)
        model.onSoldElseWhereTradeIn("Pawn shop", 80.0)
        waitUntil { !model.state.value.showSoldElseWhereModal }
        assertEquals(TradeinStatusModes.SOLD_ELSEWHERE, server.buyBacks[1].status)
        assertTrue(server.activityFeeds.any { it.feedData == BuyBackActivityFeedItem.SoldElseWhere(store.id, "Pawn shop", 80.0) })
    }

    @Test
    fun `credits are requested in multiples of 50 and only recorded`() {
        val model = model()
        waitUntil { model.state.value.tradeInCost == 50 }
        model.onCreditsClick(true)
        // 120 is not a multiple of the cost of 50, so submitting is refused. 150 is 150 / 50 = 3
        // trade-ins and is accepted.
        model.onCreditsChange("120")
        model.onRequestCredits()
        assertFalse(model.state.value.allowSubmitCredits)
        model.onCreditsChange("150")
        assertEquals(" 3 Trade-Ins", model.state.value.adCoinsToTradeIns)
        model.onRequestCredits()
        assertTrue(model.state.value.showSucceedSubmit)
        waitUntil { server.creditRequests.size == 1 }
        // The request is only recorded with its amount as text; the organization's credits stay at
        // 0.
        assertEquals("150", server.creditRequests.single().diagnosticCredits)
        assertEquals(0, server.credits[organization.id] ?: 0)
    }

    @Test
    fun `payout methods save once ACH has its number and user`() {
        val model = model()
        // Once loaded, the list holds one entry per payout method type.
        waitUntil { model.state.value.payoutMethods.size == TradeinPayoutMethods.entries.size }
        model.onPaymentMethods(true)
        model.onEditPayoutMethods(true)
        // ACH with a user but no account number cannot be saved; adding the number and making it
        // the default allows the save.
        model.onChangePayoutMethod("ana", null, TradeinPayoutMethods.ACH_TRANSFER)
        assertFalse(model.state.value.allowSavePayoutMethods)
        model.onChangePayoutMethod("ana", "123456", TradeinPayoutMethods.ACH_TRANSFER)
        model.setPayoutMethodAsDefault(TradeinPayoutMethods.ACH_TRANSFER)
        assertTrue(model.state.value.allowSavePayoutMethods)
        model.onSavePayoutMethods()
        waitUntil { !model.state.value.showPayoutMethodDialog }
        val saved = server.payoutMethods.single()
        assertEquals(Triple(TradeinPayoutMethods.ACH_TRANSFER, "123456", true), Triple(saved.type, saved.accountNumber, saved.isDefault))
    }

    @Test
    fun `a payout method saved twice comes back with its second value`() {
        val model = model()
        waitUntil { model.state.value.payoutMethods.size == TradeinPayoutMethods.entries.size }
        model.onEditPayoutMethods(true)
        // VENMO is saved twice with different users; a model built afterwards must show the later
        // value.
        for (user in listOf("ana", "ana.lopez")) {
            model.onPaymentMethods(true)
            model.onChangePayoutMethod(user, null, TradeinPayoutMethods.VENMO)
            model.onSavePayoutMethods()
            waitUntil { !model.state.value.showPayoutMethodDialog }
        }
        val reopened = model()
        waitUntil { reopened.state.value.payoutMethods.size == TradeinPayoutMethods.entries.size }
        assertEquals("ana.lopez", reopened.state.value.payoutMethods.first { it.type == TradeinPayoutMethods.VENMO }.accountUser)
    }

    @Test
    fun `the manager exports the trade-ins report as CSV`() = runBlocking {
        add(2) { it.copy(deviceModel = "iPhone 13") }
        val model = model(CheckinFeatureTypes.BUYBACK_MANAGER)
        model.setFilterCsvModal(true)
        // The report rows for the range come back directly. The file gets a header plus one line
        // per trade-in, so 2 rows give 3 lines.
        val report = model.onGetManagerCsvData(SearchFilters.TODAY.getDateFilter())
        assertEquals(2, report.size)
        val file = File(dir, "report.csv")
        model.onExportManagerCsv(report, model.onGetTradeInsCheckData(), file.path)
        waitUntil { events.any { it is TradeInsScreenModel.Events.Notification && it.type == NotificationType.SUCCESS } }
        val lines = file.readLines()
        assertEquals(3, lines.size)
        assertTrue(lines[1].contains("iPhone 13"))
    }

    @Test
    fun `Wi-Fi credentials are shown, saved, or left for now`() {
        val model = model()
        model.onShowWifiSettings()
        assertTrue(model.state.value.showInputWifiAlert)
        // With save set, the credentials are stored through util, the SSID goes into state and the
        // alert closes; onContinueWithoutWifi only closes the alert.
        model.onSetWifi("shop", "secret", save = true)
        assertEquals("shop" to "secret", util.getWifiSettings().let { it.ssid to it.password })
        assertEquals("shop", model.state.value.wifiSsid)
        assertFalse(model.state.value.showInputWifiAlert)
        model.onShowWifiSettings()
        model.onContinueWithoutWifi()
        assertFalse(model.state.value.showInputWifiAlert)
    }
}
