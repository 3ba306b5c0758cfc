/*
 * Drives the trade-in summary screen model against the in-memory server that ServerTest provides.
 * Each test seeds trade-ins, feed items, payments or printer settings on server, opens the model,
 * and then waits on its state flow or on its collected events. open builds the model and starts
 * collecting its events before any call is made, and summaryTest cancels those collectors at the
 * end. awaitMessage and loaded wait until the asserted condition holds. Printing uses a temporary
 * folder for each instance, passed through a system property that is cleared after every test,
 * when the folder is deleted.
 */
package com.ralrovio.tradeins.summary

import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.ContractFile
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.localization.MR
import com.adcentral.localization.two.AR
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryUtilRepository
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterSetting
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.ServerTest
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Collections
import javax.imageio.ImageIO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/**
 * Each instance gets its own printers folder and its own util repository built over the shared
 * server, and the tests that print rely on both.
 */
class SummaryScreenModelTest : ServerTest() {
    private val util = InMemoryUtilRepository(server)
    /**
     * Created per test instance, so spool files from one test never count in another;
     * clearPrinters deletes it.
     */
    private val printersDir: File = Files.createTempDirectory("printers").toFile()

    init {
        // Set in the constructor, before any model is built, because the print test writes
        // printers.json into this folder and reads the spool from it.
        System.setProperty("ralrovio.printers.dir", printersDir.path)
    }

    @AfterTest
    fun clearPrinters() {
        // Cleared as well as deleted, so code run later does not find a path to a folder that no
        // longer exists.
        System.clearProperty("ralrovio.printers.dir")
        printersDir.deleteRecursively()
    }

    /** The screen's model of trade-in [uuid], and the events it sends, collected from the start as the screen does. */
    private fun CoroutineScope.open(
        uuid: String = "bb-1",
        featureType: CheckinFeatureTypes = CheckinFeatureTypes.BUYBACK,
    ): Pair<SummaryScreenModel, List<SummaryScreenModel.Events>> {
        // Each open builds a fresh model with its own check-in and device repositories over the
        // same server, so two models in one test see the same data.
        val model = SummaryScreenModel(
            store, User(id = "1"), uuid, organization, featureType,
            tradeIns, InMemoryCheckInRepository(server), customers, util, InMemoryDeviceDataRepository(server),
        )
        // Synchronized because the unconfined collector appends from whichever thread the model
        // emits on, while the test reads the list from its own thread.
        val events = Collections.synchronizedList(mutableListOf<SummaryScreenModel.Events>())
        // Unconfined starts collecting at once, before open returns, so notifications sent while
        // the model is still loading end up in the list.
        launch(Dispatchers.Unconfined) { model.eventsFlow.collect { events += it } }
        return model to events
    }

    private fun summaryTest(block: suspend CoroutineScope.() -> Unit) = runBlocking {
        block()
        // The event collectors launched by open do not finish by themselves, and cancelling the
        // children lets runBlocking return.
        coroutineContext.cancelChildren()
    }

    /**
     * Always seeds the same purchased trade-in bb-1 for customer 1 with iOS test 7, and gives the
     * feed items ids feed-0, feed-1 and so on, in the order given.
     */
    private fun tradeIn(vararg feed: BuyBackActivityFeedItem): BuyBack {
        server.deviceTests += DeviceTest.IOS(id = 7, storeId = store.id, uuid = "test-7")
        val buyBack = addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1, testId = 7, status = TradeinStatusModes.PURCHASED))
        feed.forEachIndexed { i, item -> server.activityFeeds += BuyBackActivityFeed("feed-$i", buyBack.id, "1", store.id, item) }
        return buyBack
    }

    /**
     * The buyback id stays at -1 until the trade-in loads, as the failed-load test shows, so a
     * positive id together with the cleared feed flag means both have arrived.
     */
    private suspend fun loaded(model: SummaryScreenModel) = awaitFirst(model.state) { it.buyback.id > 0 && !it.isLoadingActivityFeeds }

    /**
     * Polls every 20 ms for up to 20 s and compares only Notification events, so other kinds of
     * event never end the wait.
     */
    private suspend fun awaitMessage(events: List<SummaryScreenModel.Events>, message: String) = withTimeout(20_000) {
        while (events.none { (it as? SummaryScreenModel.Events.Notification)?.message == message }) delay(20)
    }

    /**
     * An 8x8 image in a single colour; different shades give different bytes, so uploaded photos
     * can be told apart.
     */
    private fun png(shade: Int): ByteArray = ByteArrayOutputStream().also {
        val image = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        image.createGraphics().apply { color = Color(shade, 90, 160); fillRect(0, 0, 8, 8); dispose() }
        ImageIO.write(image, "png", it)
    }.toByteArray()

    /**
     * The upload checks the type by the text after the last dot and checks the size by sizeMb, not
     * by the real byte count, so big.jpg counts as 11 MB.
     */
    private fun photo(name: String, shade: Int, sizeMb: Double = 0.1) =
        FileData(name, "/photos/$name", png(shade), name.substringAfterLast("."), sizeMb)

    @Test
    fun `loads the trade-in with its customer, test, payment, feed and settings`() = summaryTest {
        // A test, a payment and one comment are seeded before opening, and the wait covers each of
        // them because they reach the state at different times.
        server.deviceTests += DeviceTest.IOS(id = 7, storeId = store.id, uuid = "test-7")
        val buyBack = addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 2, testId = 7))
        server.paymentTransactions[buyBack.id] = TradeinPaymentTransaction(transactionId = "tx-1", amount = 40.0)
        server.activityFeeds += BuyBackActivityFeed("feed-1", buyBack.id, "1", store.id, BuyBackActivityFeedItem.Comment("checked in", store.id))
        val (model, _) = open()
        val state = awaitFirst(model.state) {
            it.buyback.id == buyBack.id && it.customer.id == 2 && it.test != null && it.transaction != null &&
                it.comments.size == 1 && it.tradeInSettings != null && it.qrCode != null
        }
        assertEquals("Ben Carter", state.customer.name)
        assertEquals("tx-1", state.transaction?.transactionId)
    }

    @Test
    fun `a trade-in or a test that can't be loaded is notified`() = summaryTest {
        // An unknown uuid leaves the buyback at its placeholder id -1 and sends
        // failed_load_tradein.
        val (missing, missingEvents) = open("nothing-here")
        awaitMessage(missingEvents, MR.strings.failed_load_tradein.localized())
        assertEquals(-1, missing.state.value.buyback.id)

        // This trade-in exists but points at test 99, which the server lacks, so only the test
        // load fails.
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, testId = 99))
        val (_, events) = open()
        awaitMessage(events, MR.strings.failed_load_test.localized())
    }

    @Test
    fun `the id is copied, a new customer of the trade-in is shown, and one the server fails to save is notified`() = summaryTest {
        tradeIn()
        val (model, _) = open()
        awaitFirst(model.state) { it.customer.id == 1 }
        // The dashboard model is separate from the summary model, and its events are collected the
        // same way open collects them.
        val dashboard = SummaryDashboardScreenModel(tradeIns)
        val copied = Collections.synchronizedList(mutableListOf<SummaryDashboardScreenModel.Events>())
        launch(Dispatchers.Unconfined) { dashboard.eventsFlow.collect { copied += it } }
        dashboard.onCopyId()
        withTimeout(20_000) { while (copied.isEmpty()) delay(20) }
        assertEquals(MR.strings.id_copied.localized(), (copied.single() as SummaryDashboardScreenModel.Events.Notification).message)

        // After the dashboard saves customer 2 on bb-1, the summary model shows that customer only
        // once it is asked to fetch the customer again.
        dashboard.updateCustomerId("bb-1", 2)
        model.onFetchBuyBackCustomer()
        assertEquals("Ben Carter", awaitFirst(model.state) { it.customer.id == 2 }.customer.name)

        // An unknown uuid makes the save fail, which produces the dashboard's second notification.
        dashboard.updateCustomerId("nothing-here", 1)
        withTimeout(20_000) { while (copied.size < 2) delay(20) }
        assertEquals(MR.strings.failed_save_customer.localized(), (copied.last() as SummaryDashboardScreenModel.Events.Notification).message)
    }

    @Test
    fun `comments and manager comments are added on top of the feed, which pages by 20`() = summaryTest {
        // Twenty-five comments, which is more than the first page of 20.
        tradeIn(*Array(25) { BuyBackActivityFeedItem.Comment("comment $it", store.id) })
        val (model, _) = open(featureType = CheckinFeatureTypes.BUYBACK_MANAGER)
        assertEquals(20, awaitFirst(model.state) { it.comments.isNotEmpty() }.comments.size)
        // A page is not asked for while another is loading, as the "load more" button does.
        withTimeout(20_000) { while (model.state.value.comments.size < 25) { model.onFetchActivityFeeds(); delay(100) } }
        // The feed is newest first, so the oldest comment, comment 0, ends the fully loaded list.
        assertEquals("comment 0", (model.state.value.comments.last().feedData as BuyBackActivityFeedItem.Comment).comment)

        // New comments and manager comments are expected at the head of the list, not at its end.
        model.createBuybackActivity("new comment")
        awaitFirst(model.state) { it.comments.first().feedData == BuyBackActivityFeedItem.Comment("new comment", store.id) }
        model.createBuybackActivityManager("manager note")
        awaitFirst(model.state) { it.comments.first().feedData == BuyBackActivityFeedItem.ManagerComment("manager note", store.id) }
    }

    @Test
    fun `photos from files are checked, sent with a comment, viewed and downloaded`() = summaryTest {
        tradeIn()
        val (model, events) = open()
        loaded(model)
        // Nine files: seven PNGs, an 11 MB JPEG and a GIF. Each rule rejects one file, so the
        // seventh PNG goes over the six-photo limit and six photos remain.
        val files = List(7) { photo("photo$it.png", 30 * it) } + photo("big.jpg", 1, sizeMb = 11.0) + photo("clip.gif", 2)
        model.onUploadFiles(files)
        awaitMessage(events, "1 photo couldn't be uploaded. The maximum amount is 6 photos per comment.")
        awaitMessage(events, "1 of your files exceed the size limit. The maximum size for photos is 2MB.")
        awaitMessage(events, "1 of your files are not compatible. The accepted formats are: jpg, jpeg, and png")
        assertEquals(6, model.state.value.tradeInPhotos.size)

        // Sending a comment while photos are pending turns them into one Photo feed item and
        // empties tradeInPhotos.
        model.createBuybackActivity("front and back")
        // Waits until the newest feed item is a Photo and every one of its images has been loaded
        // into the images map.
        val feed = awaitFirst(model.state) { s -> (s.comments.firstOrNull()?.feedData as? BuyBackActivityFeedItem.Photo)?.images?.all { s.images[it.id] != null } == true }
            .comments.first()
        val images = (feed.feedData as BuyBackActivityFeedItem.Photo).images
        assertEquals(6, images.size)
        assertTrue(model.state.value.tradeInPhotos.isEmpty())

        // Viewing one photo makes all six photos of that comment viewable, and shifting changes
        // only the photo shown.
        model.onViewPhoto(images[0].id)
        assertEquals(6, awaitFirst(model.state) { it.photoView == images[0].id }.photosViewable?.size)
        model.onShiftPhoto(images[1].id)
        assertEquals(images[1].id, model.state.value.photoView)

        val folder = Files.createTempDirectory("downloads").toFile()
        // One photo is saved under a chosen path, then all six are saved into the same folder
        // under the name trade-in.png. That makes seven files, and the assertion expects one of
        // the six to be named trade-in(6).png.
        model.onDownloadPhoto(images[0].id, File(folder, "one.png").path)
        model.downloadBuybackPhotos(images, feed.id)
        awaitFirst(model.state) { it.showDownloadDialog && it.imagesToDownload.size == 6 }
        model.onDownloadPhotoFile(folder.path + File.separator, "trade-in.png")
        awaitMessage(events, MR.strings.saved_to_use.localized())
        withTimeout(20_000) { while (folder.list()!!.size < 7) delay(20) }
        assertTrue(File(folder, "one.png").isFile && File(folder, "trade-in(6).png").isFile)
        folder.deleteRecursively()
    }

    @Test
    fun `camera photos are snapped, switched and attached, and contract images load`() = summaryTest {
        // The contract file's bytes are seeded under its id, so fetchContractImage can load them.
        server.buybackImages["contract-1"] = png(200)
        tradeIn(BuyBackActivityFeedItem.ContractFiles(listOf(ContractFile("contract-1", "contract.png"))))
        val (model, _) = open()
        loaded(model)
        model.onOpenPhotoCapture()
        // Opening capture lists the available cameras, and only the virtual camera is expected.
        assertEquals(listOf("Virtual Camera"), awaitFirst(model.state) { it.previewCameraReady && it.previewCamera != null }.availableCameras)
        model.onSwitchCamera(0)
        awaitFirst(model.state) { it.previewCameraReady }
        // Two snaps give two snapped photos; uploading moves both into tradeInPhotos and closes
        // the camera.
        model.onSnapPhoto()
        model.onSnapPhoto()
        assertEquals(2, model.state.value.snappedPhotos.size)
        model.uploadSnapPhotos()
        assertEquals(2, awaitFirst(model.state) { it.snappedPhotos.isEmpty() }.tradeInPhotos.size)
        assertTrue(!model.state.value.showPhotoCamera)

        val contract = awaitFirst(model.state) { it.comments.isNotEmpty() }.comments.single()
        // Contract images are stored by feed item id and, within that, by contract file id.
        model.fetchContractImage(contract.feedData as BuyBackActivityFeedItem.ContractFiles, contract.id)
        awaitFirst(model.state) { it.contractImages[contract.id]?.get("contract-1") != null }
    }

    @Test
    fun `shipping asks for its details before the trade-in is shipped`() = summaryTest {
        tradeIn()
        val (model, events) = open()
        loaded(model)
        // Choosing shipped does not change the status at once; it opens the details modal first.
        model.onUpdateStatus(TradeinStatusModes.SHIPPED)
        assertTrue(model.state.value.showShippingDetailsModal)
        // Submitting empty details is refused with all_fields_required.
        model.submitShippingDetails()
        awaitMessage(events, MR.strings.all_fields_required.localized())

        model.updateTrackingNumber("1Z999")
        model.updateNotes("Box 3")
        // Once the tracking number and notes are set, the status changes on the model and on the
        // server, and both a ShippingDetails item and a StatusLog item join the feed.
        model.submitShippingDetails()
        awaitFirst(model.state) { s ->
            s.buyback.status == TradeinStatusModes.SHIPPED && s.comments.any { it.feedData is BuyBackActivityFeedItem.ShippingDetails } &&
                s.comments.any { it.feedData is BuyBackActivityFeedItem.StatusLog } && !s.showShippingDetailsModal
        }
        assertEquals(TradeinStatusModes.SHIPPED, server.buyBacks.single().status)
    }

    @Test
    fun `a trade-in is cancelled, sold elsewhere, paid and regraded by a manager`() = summaryTest {
        tradeIn()
        // Opened as manager, because the checks below expect manager feed items.
        val (model, events) = open(featureType = CheckinFeatureTypes.BUYBACK_MANAGER)
        loaded(model)
        model.onOpenCancelModal()
        // Each action closes its modal and logs a feed item: ManagerCancelled for the cancel and
        // ManagerStatusLog for sold elsewhere.
        model.onCancelTradeIn("Changed their mind")
        awaitFirst(model.state) { s -> s.buyback.status == TradeinStatusModes.CANCELLED && !s.showCancelModal &&
            s.comments.any { it.feedData == BuyBackActivityFeedItem.ManagerCancelled } }

        model.onOpenSoldElsewhereModal()
        model.onSoldElseWhereTradeIn("Corner shop", 120.0)
        awaitFirst(model.state) { s -> s.buyback.status == TradeinStatusModes.SOLD_ELSEWHERE && !s.showSoldElseWhereModal &&
            s.comments.any { it.feedData is BuyBackActivityFeedItem.ManagerStatusLog } }

        model.onUpdatePaymentStatus(TradeinPaymentStatus.PAID)
        awaitFirst(model.state) { it.buyback.paymentStatus == TradeinPaymentStatus.PAID }

        model.openGradeOverride()
        // The new grade is checked both on the model and on the server, and the form is expected
        // to be closed.
        model.onGradeOverride(TradeinGradingTypes.B, "Scratched back")
        awaitMessage(events, AR.strings.grading_was_updated.localized())
        val state = awaitFirst(model.state) { s -> s.comments.any { it.feedData is BuyBackActivityFeedItem.ManagerOverrideGrading } }
        assertEquals(TradeinGradingTypes.B, state.buyback.grade)
        assertTrue(!state.showGradeOverrideForm)
        assertEquals(TradeinGradingTypes.B, server.buyBacks.single().grade)
    }

    @Test
    fun `receipt, label, trade-in PDF and voucher warn without a printer, then print`() = summaryTest {
        val buyBack = tradeIn()
        server.paymentTransactions[buyBack.id] = TradeinPaymentTransaction(transactionId = "TX-42", amount = 55.0)
        val (model, events) = open()
        awaitFirst(model.state) { it.buyback.id > 0 && it.transaction != null }
        // Bound references, so each round calls the same four print methods in the same order.
        val prints = listOf(model::printReceipt, model::printLabel, model::printPdf, model::printVoucherPdf)

        // In round one there are no printer settings, so each call sends
        // printing_cannot_completed.
        prints.forEach { it() }
        withTimeout(20_000) { while (events.size < 4) delay(20) }
        assertTrue(events.all { (it as SummaryScreenModel.Events.Notification).message == MR.strings.printing_cannot_completed.localized() })

        // In round two, settings exist for ticket, label and PDF but printers.json is absent, so
        // each call sends make_sure_printer_connected.
        server.printerSettings += listOf(
            PrinterSetting("ticket", PrinterType.TICKET, true),
            PrinterSetting("label", PrinterType.LABEL, true, PrinterPaperSize.LABEL_59MM),
            PrinterSetting("pdf", PrinterType.PDF, true),
        )
        prints.forEach { it() }
        withTimeout(20_000) { while (events.size < 8) delay(20) }
        assertTrue(events.drop(4).all { (it as SummaryScreenModel.Events.Notification).message == MR.strings.make_sure_printer_connected.localized() })

        // In round three, printers.json lists all three ids, so the jobs land in the spool and no
        // further notification is sent, which keeps the count at 8.
        File(printersDir, "printers.json").writeText("""[{"id": "ticket"}, {"id": "label"}, {"id": "pdf"}]""")
        prints.forEach { it() }
        val spool = File(printersDir, "spool")
        withTimeout(20_000) { while (spool.walk().count { it.isFile } < 4) delay(20) }
        assertEquals(8, events.size)
        // The receipt goes to the ticket spool and the label to the label spool, while the
        // trade-in PDF and the voucher both go to pdf, giving 1, 1 and 2 files.
        assertEquals(1, File(spool, "label").list()!!.size)
        assertEquals(2, File(spool, "pdf").list()!!.size)
        assertTrue(File(spool, "ticket").listFiles()!!.single().readText().contains("Ana Lopez"))
    }
}
