/*
 * Tests BuyBackPurchaseScreenModel across loading, matching the connected device, photos, payment,
 * the contract, voucher campaigns, factory reset, pay now, cancelling and credits. tradeIn seeds a
 * tested device and a trade-in under "bb-1", and model builds the screen model over in-memory
 * repositories bound to the same server. A device counts as connected when its JSON file sits in
 * the devices folder. await blocks until the state matches, and event subscribes before running
 * its action so no event is missed. eventually polls the server for saves made in the background.
 * After each test, the coroutine scopes the models left in Voyager's store are disposed, since
 * they keep watching the device and push messages.
 */
package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.ScreenModelStore
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinModes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradein.TradeinQuoteStatuses
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.TradeinQuote
import com.adcentral.server.InMemoryAndroidDataRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryDeviceRepository
import com.adcentral.server.InMemoryPusherRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreenModel.ContractStatus
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreenModel.DeviceConnectionState
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreenModel.Events
import com.ralrovio.tradeins.purchase.BuyBackPurchaseScreenModel.FactoryResetState
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class BuyBackPurchaseScreenModelTest : ServerTest() {
    @TempDir
    lateinit var devices: File

    @BeforeEach
    fun useDevicesFolder() {
        System.setProperty("devices.dir", devices.path)
    }

    /** Ends the models' coroutines (they watch the device and the push messages), as the screen model store does. */
    @AfterEach
    fun endModels() {
        @Suppress("UNCHECKED_CAST")
        val dependencies = ScreenModelStore::class.java.getMethod("getDependencies")
            .invoke(ScreenModelStore) as MutableMap<String, Pair<Any, (Any) -> Unit>>
        // Entries whose value is a CoroutineScope are disposed and removed; all other entries
        // stay. also returns the type check's result, which removeAll uses.
        dependencies.values.removeAll { (scope, onDispose) -> (scope is CoroutineScope).also { if (it) onDispose(scope) } }
        System.clearProperty("devices.dir")
        // Clearing a property that was never set has no effect, so both are always cleared.
        System.clearProperty("contracts.dir")
    }

    private val user = User("1", "Store", "Clerk", "clerk@example.com")
    /**
     * A real 2×2 RGB PNG, so the bytes decode as an image.
     */
    private val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
    /**
     * The size and extension are passed separately from the bytes, so a test can claim 6 MB while
     * sending only this small image.
     */
    private fun photo(name: String = "front.png", extension: String = "png", sizeMb: Double = 0.1) =
        FileData(name, "/tmp/$name", png, extension, sizeMb)

    /**
     * The default IMEI equals the trade-in's deviceId, so the connected phone matches.
     */
    private fun iPhone(imei: String = "356000000000001") = File(devices, "ios.json").writeText(
        """{"basicInfo": {"udid": "ios-1", "imei": "$imei", "modelName": "iPhone 13", "memory": 128}}"""
    )

    /** A tested iPhone 13 of 128 GB (or an Android phone) sold by the seed's first customer. */
    private fun tradeIn(android: Boolean = false, prolog: JsonElement? = null): BuyBack {
        // The udid matches the device file's udid, and ids come from server.nextId so they do not
        // collide with seeded ones.
        val test = if (android) DeviceTest.Android(id = server.nextId(), deviceBasicInfo = DeviceBasicInfo(udid = "and-1", brand = "Google", memory = 128, osVersion = "14"))
        else DeviceTest.IOS(id = server.nextId(), deviceBasicInfo = DeviceBasicInfo(udid = "ios-1", memory = 128))
        server.deviceTests.add(test)
        // A cost of 400 is what the loading, pay now and cancel tests assert against.
        return addBuyBack(BuyBack(
            uuid = "bb-1", storeId = store.id, customerId = 1, testId = test.id, deviceId = "356000000000001",
            tradeinMode = TradeinModes.AUTOMATED_ALL, deviceManufacturer = if (android) "Google" else "Apple",
            deviceModel = "iPhone 13", cost = 400.0, guaranteedPrice = 400.0, prolog = prolog,
        ))
    }

    private fun model(org: Organization = organization) = BuyBackPurchaseScreenModel(
        user, store, org, "bb-1", InMemoryPusherRepository(server), tradeIns, customers,
        InMemoryDeviceDataRepository(server), InMemoryAndroidDataRepository(server), InMemoryDeviceRepository(server),
        organizations, DeviceTypes.SMARTPHONE,
    )

    private fun BuyBackPurchaseScreenModel.await(predicate: (BuyBackPurchaseScreenModel.State) -> Boolean) =
        runBlocking { withTimeout(20_000) { state.first(predicate) } }

    /** Waits (up to 20 s) until [check] holds, for what the model saves on the server in the background. */
    private fun eventually(check: () -> Boolean) = runBlocking {
        // Reads run under the server's monitor, the same lock this test takes when it changes the
        // server directly.
        withTimeout(20_000) { while (!synchronized(server) { check() }) delay(50) }
    }

    /** Runs [action] while waiting for the first event that matches [predicate]. */
    private fun BuyBackPurchaseScreenModel.event(predicate: (Events) -> Boolean, action: () -> Unit): Events = runBlocking {
        // Subscribes before the action runs; the first event matching the predicate is returned
        // and others are skipped.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { eventsFlow.first(predicate) } }
        action()
        event.await()
    }

    @Test
    fun `opening loads the trade-in, contract, photos, customer, test and capacity and matches the device`() {
        iPhone()
        val buyBack = tradeIn()
        // The photo upload needs an activity feed id; !! fails the test if no feed is created.
        val feed = runBlocking { tradeIns.createBuyBackActivityFeed(buyBack.id, BuyBackActivityFeedItem.Photo("p", "", emptyList(), store.id), "1", store.id)!! }
        runBlocking { tradeIns.createBuybackImageUpload(feed.id, BuybackImageType.FRONT, photo(), store.id) }
        tradeIns.customerSignsContract("bb-1")

        val model = model()
        // APPROVED requires the connected iPhone's IMEI to match the trade-in.
        val state = model.await { it.frontImage != null && it.deviceCapacity != null && it.deviceConnectionState == DeviceConnectionState.APPROVED }
        assertEquals(400.0, state.buyback.cost)
        assertIs<ContractStatus.Signed>(state.contractStatus)
        assertEquals("5551234567", state.phoneNumber)
        assertEquals("ana@example.com", state.voucherEmail)
        assertIs<DeviceTest.IOS>(state.test)
        assertEquals(1, state.deviceCapacity?.id)

        // Removing the file disconnects the device, so the state turns DISABLED.
        File(devices, "ios.json").delete()
        model.await { it.deviceConnectionState == DeviceConnectionState.DISABLED }
        // The cost is changed on the server directly; onRefresh must reload it.
        synchronized(server) { server.buyBacks[0] = server.buyBacks[0].copy(cost = 380.0) }
        model.onRefresh()
        model.await { it.buyback.cost == 380.0 }
    }

    @Test
    fun `opening a trade-in that the server doesn't have tells so and loads nothing more`() {
        val open = CompletableDeferred<Unit>()
        val model = BuyBackPurchaseScreenModel(
            user, store, organization, "bb-missing", InMemoryPusherRepository(server), gatedTradeIns(open), customers,
            InMemoryDeviceDataRepository(server), InMemoryAndroidDataRepository(server), InMemoryDeviceRepository(server),
            organizations, DeviceTypes.SMARTPHONE,
        )
        // The gate opens inside the action, so the listener already exists when loading fails.
        val failed = model.event({ it is Events.Notification }) { open.complete(Unit) } as Events.Notification
        assertEquals("The trade-in could not be loaded." to NotificationType.ERROR, failed.message to failed.type)
        // -1 is the id before any trade-in has loaded; other tests wait for any other id as the
        // sign that loading finished.
        assertEquals(-1, model.state.value.buyback.id)
    }

    @Test
    fun `a device whose IMEI differs from the trade-in's does not match`() {
        iPhone(imei = "356000000000009")
        tradeIn()
        // The connected phone reports a different IMEI from the trade-in's deviceId.
        model().await { it.deviceConnectionState == DeviceConnectionState.NO_MATCH }
    }

    @Test
    fun `device photos and additional photos are checked for format, size and count`() {
        tradeIn()
        val model = model()
        model.onUploadImage(BuybackImageType.FRONT, listOf(photo()))
        model.await { it.frontImage != null && it.frontFileData?.name == "front.png" }

        model.onUploadImage(BuybackImageType.BACK, listOf(photo("back.gif", "gif")))
        // GIF is refused; only PNG, JPG and HEIC pass.
        model.await { it.imageErrors[BuybackImageType.BACK] == "back.gif \nPlease use an image file (PNG, JPG or HEIC)." }
        model.onUploadImage(BuybackImageType.LEFT, listOf(photo("left.jpg", "jpg", sizeMb = 6.0)))
        // At 6.0 MB the photo exceeds the 5 MB limit.
        model.await { it.imageErrors[BuybackImageType.LEFT] == "left.jpg \nThe file size exceeds the limit of 5MB." }
        model.onRemoveImage(BuybackImageType.FRONT)
        model.await { it.frontImage == null && it.frontFileData == null }

        // Five extra photos against a maximum of 4: one is refused and announced, and four are
        // kept.
        val tooMany = model.event({ it is Events.Notification }) { model.onUploadContractFIle(List(5) { photo("extra$it.png") }) }
        assertEquals("1 photo couldn't be uploaded. The maximum amount is 4 photos.", (tooMany as Events.Notification).message)
        model.await { it.additionalPhotos.size == 4 }
    }

    @Test
    fun `payment, phone check and the contract sent, resent and signed through push messages`() {
        tradeIn()
        val model = model()
        model.await { it.buyback.id != -1 }
        model.updatePaymentMethod("CASH", TradeinPaymentsTransactionTypes.CASH)
        model.updatePaymentDetails("drawer 2")
        // Paying in cash gives an accepted price of 360.0, against the trade-in's cost of 400.
        assertEquals(360.0, model.state.value.acceptedPrice)

        model.updatePhoneCode("+1")
        model.updatePhoneNumber("555 12")
        // A number this short does not allow sending the contract.
        model.await { !it.canSendContract }
        model.updatePhoneNumber("555 123 4567")
        model.await { it.canSendContract }

        model.onSendContract()
        model.await { it.contractStatus == ContractStatus.Sent }
        // The number is saved as digits only, without spaces and without the +1 code.
        assertEquals("5551234567", runBlocking { tradeIns.getBuyBack("bb-1") }?.phoneNotified)
        // Sending again while the contract is Sent returns the status to Idle.
        model.onSendContract()
        model.await { it.contractStatus == ContractStatus.Idle }
        // Each step the customer takes reaches the model as a push message and changes the status.
        tradeIns.customerSeesContract("bb-1")
        model.await { it.contractStatus == ContractStatus.Seen }
        tradeIns.customerSignsContract("bb-1")
        model.await { it.contractStatus is ContractStatus.Signed }
    }

    @Test
    fun `a sent contract turns seen and then signed from the customer's file in the contracts folder`() {
        val contracts = File(devices, "contracts").apply { mkdirs() }
        // Set before the model is built, so it watches this folder.
        System.setProperty("contracts.dir", contracts.path)
        tradeIn()
        val model = model()
        model.await { it.buyback.id != -1 }
        model.updatePhoneCode("+1")
        model.updatePhoneNumber("555 123 4567")
        model.await { it.canSendContract }
        model.onSendContract()
        model.await { it.contractStatus == ContractStatus.Sent }
        // A file named after the trade-in's uuid, holding "seen" or "signed", drives the status.
        File(contracts, "bb-1").writeText("seen")
        model.await { it.contractStatus == ContractStatus.Seen }
        File(contracts, "bb-1").writeText("signed")
        model.await { it.contractStatus is ContractStatus.Signed }
    }

    @Test
    fun `sending a signed contract warns, and a contract without a phone fails`() {
        tradeIn()
        val model = model()
        model.await { it.buyback.id != -1 }
        val failed = model.event({ it is Events.Notification }) { model.onSendContract() } as Events.Notification
        // No phone has been entered, so sending fails with an error.
        assertEquals("The contract could not be sent." to NotificationType.ERROR, failed.message to failed.type)

        tradeIns.customerSignsContract("bb-1")
        model.await { it.contractStatus is ContractStatus.Signed }
        model.onInitialContractStatus()
        val signed = model.event({ it is Events.Notification }) { model.onSendContract() } as Events.Notification
        // Sending a contract that is already signed gives a warning rather than an error.
        assertEquals(NotificationType.WARNING, signed.type)
    }

    @Test
    fun `voucher campaigns are searched, paged and picked, and the IMEI validated, or left unchecked`() {
        tradeIn()
        val model = model()
        // Three campaigns load unfiltered.
        model.await { it.campaigns.size == 3 }
        model.onOpenDeviceCampaignsModal()
        model.onSearchCampaigns("loyalty")
        val found = model.await { it.campaigns.size == 1 }.campaigns.single()
        assertEquals("iPhone 13 Loyalty Bonus", found.marketingName)
        Thread.sleep(300) // lets the search that the new query starts finish, so the next page is not skipped
        model.onFetchMoreCampaignItems()
        // Fetching more moves the offset to 10 and, with no further matches, leaves the one
        // campaign.
        model.await { it.campaignsOffset == 10 && it.campaigns.size == 1 }

        model.onSelectCampaign(found)
        model.setEmail("ana@example.com")
        model.onSetImei("356000000000001")
        model.onImeiValidation("356000000000001", true)
        // A validated IMEI that matches the trade-in comes back valid.
        model.await { it.campaignImeiValid == true && !it.campaignImeiValidating }
        model.onImeiValidation("356000000000003", true)
        // A different IMEI comes back invalid.
        model.await { it.campaignImeiValid == false }
        model.onImeiValidation("356000000000001", false) // a campaign that asks for no validation
        // When the campaign asks for no validation, the result is reset to null and nothing is
        // checked.
        model.await { it.campaignImeiValid == null && !it.campaignImeiValidating }
        model.onFinishDeviceCampaignsModal()
        assertEquals(found, model.state.value.campaign)
        assertEquals("356000000000001", model.state.value.campaignImei)
    }

    @Test
    fun `an iPhone is reset by erasing it`() {
        iPhone()
        tradeIn()
        val model = model()
        model.await { it.test != null }
        model.onFactoryReset()
        // Erasing the iPhone ends in SUCCESS with progress at 50.
        model.await { it.factoryResetState == FactoryResetState.SUCCESS && it.factoryResetProgress == 50 }
    }

    @Test
    fun `an Android phone is reset through the helper, and dismissing the alert stops it`() {
        // A connected Android phone whose brand and memory match the trade-in's test.
        File(devices, "android.json").writeText("""{"basicInfo": {"uuid": "and-1", "brand": "Google", "memory": 128}}""")
        tradeIn(android = true)
        val model = model()
        model.await { it.testIsAndroid }
        model.onFactoryReset()
        model.await { it.factoryResetState == FactoryResetState.STARTED }
        // The reset passes through STARTED before SUCCESS and completion.
        model.await { it.factoryResetState == FactoryResetState.SUCCESS && it.factoryResetCompleted }

        model.onHideDeviceConfirmationAlert()
        // Dismissing the alert afterwards marks the reset FAILED and hides the alert.
        assertEquals(FactoryResetState.FAILED, model.state.value.factoryResetState)
        assertEquals(false, model.state.value.showDeviceConfirmationAlert)
    }

    @Test
    fun `pay now saves the photos, sells the trade-in with its campaign and converts the quote`() {
        val prolog = Json.parseToJsonElement("""{"simLock": "Unlocked"}""")
        val buyBack = tradeIn(prolog = prolog)
        server.quotes.add(TradeinQuote(id = 7, customerId = 1, deviceModelId = 1, deviceModelCapacityId = 1))
        // The organization is copied with ECO_MODE grading for this test only.
        val model = model(organization.copy(tradeinGradingMode = TradeinGradingModes.ECO_MODE))
        val campaign = model.await { it.campaigns.size == 3 }.campaigns.first()
        model.onUploadImage(BuybackImageType.FRONT, listOf(photo()))
        model.onUploadContractFIle(listOf(photo("extra.png")))
        model.await { it.frontFileData != null && it.additionalPhotos.size == 1 }
        model.updatePaymentMethod("VOUCHER", TradeinPaymentsTransactionTypes.VOUCHER)
        model.onSelectCampaign(campaign)
        model.onSetImei("356000000000001")
        model.setEmail("ana@example.com")

        // Blocks until OnPayNow arrives, after which the saves below can be read.
        model.event({ it == Events.OnPayNow }) { model.onPayNow() }
        val sold = runBlocking { tradeIns.getBuyBack("bb-1") }!!
        assertEquals(TradeinStatusModes.PURCHASED to TradeinPaymentStatus.PAID, sold.status to sold.paymentStatus)
        val feed = server.activityFeeds.filter { it.buybackId == buyBack.id }.map { it.feedData }
        assertEquals(1, feed.filterIsInstance<BuyBackActivityFeedItem.Photo>().single().images.size)
        assertEquals(1, feed.filterIsInstance<BuyBackActivityFeedItem.AdditionalPhotos>().single().images.size)
        // In this flow, paid by voucher under ECO_MODE grading, the accepted price equals the cost
        // of 400.
        assertEquals(400.0, feed.filterIsInstance<BuyBackActivityFeedItem.PurchaseInfo>().single().acceptedPrice)
        assertEquals("356000000000001", feed.filterIsInstance<BuyBackActivityFeedItem.TradeinCampaign>().single().imei)
        assertEquals(campaign.marketingName, server.campaigns.single().marketingName)
        assertEquals(TradeinPaymentsTransactionTypes.VOUCHER, server.paymentTransactions[buyBack.id]?.type)
        // The campaign's IMEI is recorded on the server as burned.
        assertTrue("356000000000001" in server.burnedImeis)
        // The seeded quote for customer 1 ends up converted.
        assertEquals(TradeinQuoteStatuses.CONVERTED, server.quotes.single().status)
    }

    @Test
    fun `pay now on a trade-in the server lost fails`() {
        tradeIn()
        val model = model()
        model.await { it.buyback.id != -1 }
        // The trade-in is removed after loading, so pay now has nothing to sell.
        synchronized(server) { server.buyBacks.clear() }
        val failed = model.event({ it is Events.Notification }) { model.onPayNow() } as Events.Notification
        assertEquals("The payment could not be completed.", failed.message)
    }

    @Test
    fun `cancel the trade-in, copy its id and ask for diagnostic credits`() {
        tradeIn()
        val model = model()
        // A tradeInCost of 50 is what the credits conversion below divides by.
        model.await { it.buyback.id != -1 && it.tradeInCost == 50 }
        model.onOpenCancelDialog()
        model.event({ it == Events.OnCancel }) { model.onCancelTradeIn("customer changed mind") }
        model.await { it.modal == null }
        // The cancelled status is saved in the background, so it is polled.
        eventually { server.buyBacks.single().status == TradeinStatusModes.CANCELLED }

        val copied = model.event({ it is Events.Notification }) { model.onCopyId() } as Events.Notification
        assertEquals(NotificationType.SUCCESS, copied.type)

        model.onCreditsClick(true)
        model.onCreditsChange("75")
        model.onRequestCredits()
        // 75 is refused as invalid.
        assertEquals(false, model.state.value.validCredits)
        model.onCreditsChange("100")
        // 100 credits at 50 per trade-in give 2 trade-ins; the leading space is part of the text.
        assertEquals(" 2 Trade-Ins", model.state.value.adCoinsToTradeIns)
        model.onRequestCredits()
        model.await { !it.showCreditsModal && it.showSucceedSubmit }
        eventually { server.creditRequests.isNotEmpty() }
        assertEquals("100", server.creditRequests.single().diagnosticCredits)
        // Asking for credits leaves the organization's balance at none.
        assertEquals(0, server.credits[organization.id] ?: 0)
    }
}
