/*
 * Drives the test-this-device screen model over the in-memory server. Each test writes the
 * connected device's description as JSON into a temporary folder named by a system property, then
 * builds the model with a chosen test type, grading mode, credit count and device type, and waits
 * on its state or events. Opening the screen loads the trade-in, customer and settings and checks
 * credits before the device is read, its IMEI checked and its checks marked. Once damage levels
 * are set the model grades and prices the device, and continuing saves the result on the trade-in.
 * pricedIPhone runs that path to a priced device, and eventOf subscribes before it triggers, so an
 * event sent right away is still caught.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinTabletManualTestTypes
import com.adcentral.client.model.tradeins.TradeinTabletManualTestResponse
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.server.InMemoryAndroidDataRepository
import com.adcentral.server.InMemoryCheckInRepository
import com.adcentral.server.InMemoryDeviceDataRepository
import com.adcentral.server.InMemoryUtilRepository
import com.ralrovio.checkin.repository.organization.OrganizationRepository
import com.ralrovio.checkin.server.model.organization.DiagnosticCreditsResponse
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult.PASS
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Events
import java.io.File
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * Each test gets a fresh temporary folder, and the property pointing at it is set before every
 * test and cleared after it.
 */
class TestThisDeviceScreenModelTest : ServerTest() {
    @TempDir
    lateinit var devices: File

    @BeforeEach
    fun useDevicesFolder() {
        System.setProperty("devices.dir", devices.path)
    }

    @AfterEach
    fun forgetDevicesFolder() {
        System.clearProperty("devices.dir")
    }

    /** An iPhone 13 (or [model]) of 128 GB with a screen and volume keys, whose user presses the keys [events] name. */
    private fun iPhone(
        imei: String? = "356000000000001", events: String = "", locks: String = "{}", model: String = "iPhone 13", internal: String = "{}",
    ) =
        File(devices, "ios.json").writeText(
            """{"basicInfo": {"udid": "ios-1", ${imei?.let { "\"imei\": \"$it\"," } ?: ""} "serialNumber": "F2LX",
                "modelName": "$model", "modelNumber": "A2482", "memory": 128, "enclosureColor": "Blue"},
              "capabilitiesInfo": {"hasScreen": true, "hasVolumeButtons": true},
              "batteryStatusInfo": {"batteryHealth": 95}, "accountLocksInfo": $locks,
              "internalDiagnosticTestsInfo": $internal, "events": [$events]}"""
        )

    /**
     * Passing events for the touchscreen, both volume keys and the power button.
     */
    private val allKeysPass = """{"touchscreen": "PASS"}, {"volumeUp": "PASS", "volumeDown": "PASS"}, {"powerButton": "PASS"}"""

    private fun model(
        type: DeviceTestTypes = DeviceTestTypes.IOS,
        mode: TradeinGradingModes = TradeinGradingModes.STANDARD,
        credits: Int = 2,
        deviceType: DeviceTypes = DeviceTypes.SMARTPHONE,
    ): TestThisDeviceScreenModel {
        // Credits are seeded on the server before the model is built, because opening the screen
        // reads them.
        server.credits[organization.id] = credits
        return TestThisDeviceScreenModel(
            type, User("1", "Store", "Clerk", "clerk@example.com"), store, deviceType,
            organization.copy(tradeinGradingMode = mode), "bb-1", null, tradeIns, organizations, customers,
            InMemoryDeviceDataRepository(server), InMemoryAndroidDataRepository(server), InMemoryCheckInRepository(server),
            InMemoryUtilRepository(server),
        ).apply { onOpenScreen() } // as the screen does when it is shown
    }

    private fun TestThisDeviceScreenModel.gradeNoDamage() {
        // All four damage levels are set, and the tests wait for a grade only after the last one.
        setScreenDamageLevel(DamageLevel.NONE)
        setFrameDamageLevel(DamageLevel.NONE)
        setCameraDamageLevel(DamageLevel.NONE)
        setBackScreenDamageLevel(DamageLevel.NONE)
    }

    /** The first event matching [match] that [trigger] makes the model send. */
    private suspend fun TestThisDeviceScreenModel.eventOf(trigger: suspend () -> Unit, match: (Events) -> Boolean): Events =
        coroutineScope {
            // UNDISPATCHED runs the coroutine at once up to its first suspension, so the flow is
            // already being collected when trigger runs and an event sent during trigger is
            // caught. coroutineScope then waits for the match or for the 20 s timeout.
            val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { eventsFlow.first(match) } }
            trigger()
            event.await()
        }

    /** A trade-in whose iPhone has passed every check, with no damage, graded and priced in [mode]. */
    private suspend fun pricedIPhone(mode: TradeinGradingModes = TradeinGradingModes.STANDARD, locks: String = "{}"):
        TestThisDeviceScreenModel {
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1))
        iPhone(events = allKeysPass, locks = locks)
        val model = model(mode = mode)
        // Grading starts only after the checks have passed and the prolog response is in; the next
        // wait is for both a grade and a positive price.
        awaitFirst(model.state) { it.externalDiagnosticsPassed == true && it.prologResponse != null }
        model.gradeNoDamage()
        awaitFirst(model.state) { it.grade != null && it.suggestedPrice > 0f }
        return model
    }

    @Test
    fun `opening the test loads the trade-in, customer and settings, then reads the connected iPhone`() = runBlocking {
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, customerId = 1))
        iPhone()
        val state = awaitFirst(model().state) { it.test != null && it.customer.id == 1 && it.tradeInSettings != null }
        assertEquals("bb-1", state.buyBack.uuid)
        assertEquals("356000000000001", assertIs<DeviceTest.IOS>(state.test).deviceBasicInfo.imei)
        assertEquals(95, state.batteryHealth)
        // The 2 credits seeded by model() show up in the state as the actual diagnostic credits.
        assertEquals(2, state.actualDiagnosticCredits)
    }

    @Test
    fun `without credits the not-enough-AdCoins dialog opens and no device is read`() = runBlocking {
        addBuyBack()
        iPhone()
        // With zero credits the model stops at the dialog. The 1.5 s wait leaves time for a device
        // read, and test is still null afterwards.
        val model = model(credits = 0)
        awaitFirst(model.state) { it.modal == TestThisDeviceScreenModel.Dialog.NotEnoughAdCoins }
        delay(1_500)
        assertNull(model.state.value.test)
    }

    @Test
    fun `a connected Android phone is read, recorded on the trade-in as its test, and its logcat and key checks are marked and counted`() = runBlocking {
        addBuyBack()
        // An Android device is described in android.json, with logcat and input events in place of
        // iOS events.
        File(devices, "android.json").writeText(
            """{"basicInfo": {"uuid": "and-1", "imei": "356000000000004", "brand": "Samsung", "modelName": "Galaxy S21", "memory": 128},
              "logcatEvents": [{"fingerprint": "PASS"}, {"proximity": "PASS"}],
              "inputEvents": [{"touchscreen": "PASS"}, {"volumeUp": "PASS"}, {"volumeDown": "PASS"}, {"powerButton": "PASS"}]}"""
        )
        val state = awaitFirst(model(DeviceTestTypes.ANDROID).state) { it.externalDiagnosticsPassed == true }
        assertEquals("356000000000004", assertIs<DeviceTest.Android>(state.test).deviceBasicInfo.imei)
        assertEquals("and-1", state.test!!.deviceBasicInfo.udid)
        val checks = assertIs<DeviceExternalDiagnosticsInfo.Android>(state.externalDiagnosticTests)
        assertEquals(listOf(PASS, PASS, PASS), listOf(checks.fingerprint, checks.touchscreen, checks.powerButton))
        // Reading the device also saves the IMEI on the trade-in and sets the trade-in's test id
        // to the id of the saved test.
        assertEquals("356000000000004", server.buyBacks.single().imei)
        assertEquals(state.deviceTestId ?: -1, server.buyBacks.single().testId)
    }

    @Test
    fun `each iOS check the user passes is marked and counted, and so are the internal checks that pass`() = runBlocking {
        addBuyBack()
        // Two of the four user checks pass, and Wi-Fi is reported damaged.
        iPhone(events = """{"touchscreen": "PASS"}, {"volumeUp": "PASS"}""", internal = """{"wifiIC": "DAMAGED"}""")
        val state = awaitFirst(model().state) {
            (it.externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS)?.totalSuccessTests == 2
        }
        val checks = assertIs<DeviceExternalDiagnosticsInfo.IOS>(state.externalDiagnosticTests)
        assertEquals(PASS, checks.volumeUp)
        assertEquals(4, checks.totalTests)
        // Two passes out of four are not enough for the external checks to pass.
        assertEquals(false, state.externalDiagnosticsPassed)
        val internal = assertIs<DeviceTest.IOS>(state.test).deviceInternalDiagnosticsInfo // Bluetooth passes, Wi-Fi failed, GPS to come
        // The pair reads as one passed out of three counted.
        assertEquals(1 to 3, internal.totalPassed to internal.totalTest)
    }

    @Test
    fun `the IMEI check keeps the status and the financed text, and saves them on the trade-in`() = runBlocking {
        addBuyBack()
        iPhone(imei = "356000000000004")
        // Waits for both the verification and the carrier text, which can arrive in separate state
        // updates.
        val state = awaitFirst(model().state) { it.imeiVerified && it.carrierLockStatusFromApi != null }
        assertEquals(IMEIStatus.CLEAN, state.imeiStatus)
        assertEquals("Financed on Verizon", state.carrierLockStatusFromApi)
        assertEquals(true, state.deviceIsFinanced)
        // The trade-in is saved after the state shows the result, so the server is polled.
        withTimeout(20_000) { while (server.buyBacks.single().imeiStatus == null) delay(20) }
        assertEquals("CLEAN", server.buyBacks.single().imeiStatus)
        assertTrue(server.buyBacks.single().isFinanced)
    }

    @Test
    fun `a graylisted IMEI shows no carrier text`() = runBlocking {
        addBuyBack()
        // This IMEI is expected to come back graylisted, in which case no carrier text is kept and
        // the colour takes the asserted value.
        iPhone(imei = "356000000000002")
        val state = awaitFirst(model().state) { it.imeiVerified }
        assertEquals(IMEIStatus.GRAYLISTED, state.imeiStatus)
        assertNull(state.carrierLockStatusFromApi)
        assertEquals(0xFF434343, state.carrierLockColor)
    }

    @Test
    fun `a device without IMEI cannot be checked`(): Unit = runBlocking {
        addBuyBack()
        iPhone(imei = null)
        val open = CompletableDeferred<Unit>()
        // The credit lookup is held until open completes, so eventOf is already collecting before
        // the model gets past it and sends the notification about the missing IMEI.
        val gated = object : OrganizationRepository by organizations {
            override suspend fun findDiagnosticCredits(verifiedStoreId: Int?, organizationId: Int): DiagnosticCreditsResponse {
                open.await()
                return organizations.findDiagnosticCredits(verifiedStoreId, organizationId)
            }
        }
        server.credits[organization.id] = 2
        // Built by hand because model() would use the ungated organization repository.
        val model = TestThisDeviceScreenModel(
            DeviceTestTypes.IOS, User("1", "Store", "Clerk", "clerk@example.com"), store, DeviceTypes.SMARTPHONE,
            organization, "bb-1", null, tradeIns, gated, customers, InMemoryDeviceDataRepository(server),
            InMemoryAndroidDataRepository(server), InMemoryCheckInRepository(server), InMemoryUtilRepository(server),
        )
        model.onOpenScreen()
        model.eventOf({ open.complete(Unit) }) { it is Events.Notification && it.message == "The IMEI could not be checked." }
    }

    @Test
    fun `an iPhone on the server's unsupported list is refused with the not-supported dialog, back disabled and no test saved`() = runBlocking {
        addBuyBack()
        // The assertions expect this model name to be on the server's unsupported list.
        iPhone(model = "iPhone 6")
        val state = awaitFirst(model().state) { it.modal == TestThisDeviceScreenModel.Dialog.DeviceNotSupported }
        assertFalse(state.backEnabled)
        assertNull(state.test)
        // Nothing is saved: the server holds no test, and the trade-in's test id stays 0.
        assertTrue(server.deviceTests.isEmpty())
        assertEquals(0, server.buyBacks.single().testId)
    }

    @Test
    fun `a tablet without IMEI is charged one credit instead of an IMEI check and counts as CLEAN`() = runBlocking {
        addBuyBack()
        // A tablet with no IMEI and no capabilities, described only by basic info and battery.
        File(devices, "ios.json").writeText(
            """{"basicInfo": {"udid": "ipad-1", "serialNumber": "DMPX", "modelName": "iPad Air", "memory": 64},
              "batteryStatusInfo": {"batteryHealth": 95}}"""
        )
        // One credit is spent in place of an IMEI check, so the seeded 2 drops to 1 both in the
        // state and on the server.
        val state = awaitFirst(model(deviceType = DeviceTypes.TABLET).state) { it.imeiVerified && it.actualDiagnosticCredits == 1 }
        assertEquals(IMEIStatus.CLEAN, state.imeiStatus)
        assertEquals(1, server.credits[organization.id])
        // No IMEI lookup runs, so the GSM and prolog results stay null.
        assertNull(state.gsmResult)
        assertNull(state.prologResponse)
        assertEquals(1, server.deviceTests.size)
    }

    @Test
    fun `a tested iPhone without damage is graded A and priced from the server, and the offer can be edited`() = runBlocking {
        val model = pricedIPhone()
        val state = model.state.value
        assertEquals(TradeinGradingTypes.A, state.grade)
        // Worked example: the guaranteed price is 380, the suggested price 304 is 80% of it, and
        // the profit is 380 − 304 = 76.
        assertEquals(380f, state.guaranteedPrice)
        assertEquals(304f, state.suggestedPrice)
        assertEquals(76f, state.profit)
        // The grade and cost reach the server after the state shows them, so the server is polled.
        withTimeout(20_000) { while (server.buyBacks.single().grade == null) delay(20) }
        assertEquals(304.0, server.buyBacks.single().cost)

        // A typed price recomputes the profit against the guaranteed price: 380 − 250 = 130.
        model.setPrice("250")
        assertEquals(130f, model.state.value.profit)
        assertEquals(250f, model.state.value.suggestedPrice)
        // Text that is not a number leaves the price unchanged.
        model.setPrice("abc")
        assertEquals(250f, model.state.value.suggestedPrice)
    }

    @Test
    fun `ECO mode grades on its own scale and prices from the model's top price`() = runBlocking {
        addBuyBack()
        iPhone(events = allKeysPass)
        val model = model(mode = TradeinGradingModes.ECO_MODE)
        awaitFirst(model.state) { it.externalDiagnosticsPassed == true && it.prologResponse != null }
        // Three parts as new and the camera at GRAFFI_1 give grade B_PLUS, priced at 360.
        model.setScreenEcoDamageLevel(EcoDamageLevel.COMME_NUOVO)
        model.setFrameEcoDamageLevel(EcoDamageLevel.COMME_NUOVO)
        model.setCameraEcoDamageLevel(EcoDamageLevel.GRAFFI_1)
        model.setBackScreenEcoDamageLevel(EcoDamageLevel.COMME_NUOVO)
        val state = awaitFirst(model.state) { it.suggestedPrice > 0f }
        assertEquals(TradeinGradingTypes.B_PLUS, state.grade)
        assertEquals(360f, state.suggestedPrice)
    }

    @Test
    fun `CMR mode counts the screen as undamaged and prices A at the top price`() = runBlocking {
        // The same no-damage path in CMR mode prices grade A at 400, where standard mode gives
        // 380.
        val state = pricedIPhone(TradeinGradingModes.CMR_MODE).state.value
        assertEquals(TradeinGradingTypes.A, state.grade)
        assertEquals(400f, state.guaranteedPrice)
    }

    @Test
    fun `an aftermarket part, once answered, grades the device D`() = runBlocking {
        // With aftermarket options turned on in the first settings record, grading waits for that
        // question to be answered.
        server.tradeInSettings[0] = server.tradeInSettings[0].copy(showAftermarketOptions = true)
        addBuyBack()
        iPhone(events = allKeysPass)
        val model = model()
        awaitFirst(model.state) { it.externalDiagnosticsPassed == true && it.prologResponse != null && it.tradeInSettings != null }
        model.gradeNoDamage()
        // Half a second after all damage levels are set there is still no grade, because the
        // aftermarket question is still open.
        delay(500)
        assertNull(model.state.value.grade)
        model.onSetAftermarketOption(true)
        assertEquals(TradeinGradingTypes.D, awaitFirst(model.state) { it.grade != null }.grade)
    }

    @Test
    fun `a device the server has no price for is notified`(): Unit = runBlocking {
        addBuyBack()
        // An iPhone 12 of 64 GB, for which the server is expected to have no price.
        File(devices, "ios.json").writeText(
            """{"basicInfo": {"udid": "ios-1", "imei": "356000000000001", "modelName": "iPhone 12", "memory": 64},
              "capabilitiesInfo": {"hasScreen": true, "hasVolumeButtons": true}, "batteryStatusInfo": {"batteryHealth": 95},
              "events": [$allKeysPass]}"""
        )
        val model = model()
        awaitFirst(model.state) { it.externalDiagnosticsPassed == true && it.prologResponse != null }
        model.eventOf({ model.gradeNoDamage() }) { it is Events.Notification && it.message == "No price was found for this device." }
    }

    @Test
    fun `continue saves the test on the trade-in and goes on to the purchase, as it does after a new test`(): Unit = runBlocking {
        val model = pricedIPhone()
        // Continuing saves the model name, the capacity as text and the grade, then sends
        // OnContinue and marks the test a success.
        model.eventOf({ model.onCheckAccountLocksForContinue() }) { it == Events.OnContinue }
        val saved = server.buyBacks.single()
        assertEquals("iPhone 13", saved.deviceModel)
        assertEquals("128", saved.deviceCapacity)
        assertEquals(TradeinGradingTypes.A, saved.grade)
        assertTrue(model.state.value.isSuccess)

        model.onRunNewTest() // the next device can be continued in turn
        // The new test reads the same device file again, so the damage levels are set again before
        // the second continue.
        awaitFirst(model.state) { it.test != null && it.externalDiagnosticTests != null }
        model.gradeNoDamage()
        awaitFirst(model.state) { it.grade != null }
        model.eventOf({ model.onCheckAccountLocksForContinue() }) { it == Events.OnContinue }
    }

    @Test
    fun `an account lock opens the locks updater instead of continuing`() = runBlocking {
        val model = pricedIPhone(locks = """{"FMIP": true}""")
        // With FMIP reported locked, continuing opens the updater dialog at once and saves
        // nothing, so deviceModel stays empty.
        model.onCheckAccountLocksForContinue()
        assertEquals(TestThisDeviceScreenModel.Dialog.AccountLocksUpdater, model.state.value.modal)
        assertEquals(null, server.buyBacks.single().deviceModel.ifEmpty { null })
    }

    @Test
    fun `a failed save is notified`(): Unit = runBlocking {
        val model = pricedIPhone()
        // Removing the trade-in from the server makes the save on continue fail.
        server.buyBacks.clear()
        model.eventOf({ model.onCheckAccountLocksForContinue() }) {
            it is Events.Notification && it.message == "The trade-in could not be updated."
        }
    }

    @Test
    fun `review offer and edit customer send their events`() = runBlocking {
        val model = pricedIPhone()
        // The review event carries UNLOCKED and the suggested price of 304, and editing the
        // customer carries customer id 1.
        assertEquals(
            Events.OnReviewOffer("UNLOCKED", 304f),
            model.eventOf({ model.onReviewOffer() }) { it is Events.OnReviewOffer }
        )
        assertEquals(Events.OnEditCustomer(1), model.eventOf({ model.onEditCustomer() }) { it is Events.OnEditCustomer })
    }

    @Test
    fun `a tablet's manual tests cut its price, but not a typed offer, and are saved with the trade-in`() = runBlocking {
        addBuyBack()
        // A tablet that does have an IMEI, so its IMEI check and prolog response are awaited
        // before grading.
        File(devices, "ios.json").writeText(
            """{"basicInfo": {"udid": "ipad-1", "imei": "356000000000001", "serialNumber": "DMPX", "modelName": "iPad Air", "memory": 64},
              "batteryStatusInfo": {"batteryHealth": 95}}"""
        )
        val model = model(deviceType = DeviceTypes.TABLET)
        awaitFirst(model.state) { it.internalDiagnosticsPassed == true && it.prologResponse != null }
        model.gradeNoDamage()
        model.onSetOemSPencilOption(true)
        // One response goes to each of the first five manual test types, and SCREEN is then
        // answered again with 10.
        val reductions = listOf(10, 0, 0, 5, 0)
        TradeinTabletManualTestTypes.entries.take(5).zip(reductions).forEach { (type, reduction) ->
            model.setDeviceDiagnostics(type, TradeinTabletManualTestResponse(type.name, reduction))
        }
        model.setDeviceDiagnostics(TradeinTabletManualTestTypes.SCREEN, TradeinTabletManualTestResponse("SCREEN", 10))
        val state = awaitFirst(model.state) { it.guaranteedPrice > 0f }
        assertEquals(TradeinGradingTypes.A, state.grade)
        // The expected price is 199.5 cut by 15%, which is the sum of the listed reductions 10 and
        // 5, so the repeated SCREEN answer adds no further cut.
        assertEquals(199.5f * 0.85f, state.guaranteedPrice, 0.01f)
        model.setPrice("150")
        model.onSetOemSPencilOption(false) // prices again: the offer the user typed stays
        // After the reprice the guaranteed price differs, yet the suggested price keeps the typed
        // 150.
        assertEquals(150f, awaitFirst(model.state) { it.guaranteedPrice != state.guaranteedPrice }.suggestedPrice)

        model.eventOf({ model.onCheckAccountLocksForContinue() }) { it == Events.OnContinue }
        // The saved manual tests match the listed reductions in both order and number.
        assertEquals(reductions, server.tabletManualTests.map { it.reduction })
    }
}
