/*
 * Tests BuyBackImeiScreenModel against an in-memory server. Each test first sets the
 * organization's credits and, where a save must land, adds a trade-in. It then drives the model
 * through its public handlers and waits on its state flow or its events flow for the answer. The
 * check helper types an IMEI, runs the check and blocks until the state shows an outcome. Most
 * tests start with it and then go on to pricing answers, continue or Got it, or the credits popup.
 */
package com.ralrovio.tradeins.imei

import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.IMEIStatus
import com.adcentral.localization.MR
import com.adcentral.server.AdCentralServer
import com.adcentral.server.InMemoryOrganizationRepository
import com.adcentral.server.InMemoryTradeInsRepository
import com.adcentral.server.SeedImeiRecord
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.Dialog
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * The server, store, tradeIns and organizations used here come from ServerTest. Every test builds
 * its own model, so no model state carries from one test to the next.
 */
class BuyBackImeiScreenModelTest : ServerTest() {
    private val user = User("user-1", "Store", "Clerk", "clerk@example.com")

    /**
     * The default uuid is the one whose trade-in the saves update after addBuyBack. The
     * failed-save test passes a uuid the server does not hold so that saving fails.
     */
    private fun model(uuid: String = "bb-1") = BuyBackImeiScreenModel(user, store, uuid, tradeIns, organizations)

    /** Types [imei], runs the check and waits until it has answered. */
    private suspend fun BuyBackImeiScreenModel.check(imei: String): BuyBackImeiScreenModel.State {
        onChangeImei(imei)
        // The run reads the IMEI typed just before it, so the two calls must stay in this order.
        onRunImei()
        // The wait ends only on a state that has stopped loading and carries one of three
        // outcomes: the IMEI verified, an error message, or a popup such as the one shown when
        // credits run out.
        return awaitFirst(state) { !it.loading && (it.imeiVerified || it.msgError != null || it.modal != null) }
    }

    /** Waits (up to 20 s) until the stand-in server's trade-in meets [predicate]. */
    private suspend fun awaitBuyBack(predicate: (com.adcentral.client.model.tradeins.BuyBack) -> Boolean) =
        withTimeout(20_000) { while (!predicate(server.buyBacks.single())) delay(10) }

    @Test
    fun `opens with the credit balance and the trade-in's QR code`() = runBlocking {
        // Credits are keyed by the store's organization id and are set before the model is built.
        server.credits[store.organizationId] = 12
        // The predicate needs both the QR code and the balance, so it passes whichever of the two
        // arrives last.
        val state = awaitFirst(model().state) { it.qrCode != null && it.actualDiagnosticCredits == 12 }
        assertEquals("bb-1", state.buybackUuid)
    }

    @Test
    fun `a clean IMEI shows the device, found by its model code, and is saved on the trade-in`() = runBlocking {
        // Gives the save that follows a clean check a trade-in to update, and gives awaitBuyBack
        // the single trade-in it reads.
        addBuyBack()
        server.credits[store.organizationId] = 10
        // The device name, model code and memory asserted below all come from this IMEI's record
        // on the server.
        val state = model().check("356000000000005")
        assertTrue(state.imeiVerified)
        assertEquals(IMEIStatus.CLEAN, state.imeiStatus)
        assertNull(state.msgError)
        assertEquals("P30 Pro", state.model)
        assertEquals("VOG-L29", state.modelNumber)
        assertEquals("128GB", state.memory)
        // The save happens in the background after the check has answered, so it is polled. It
        // must store the status and also fill prolog.
        awaitBuyBack { it.imeiStatus == "CLEAN" && it.prolog != null }
    }

    @Test
    fun `each brand's listed model codes name the device`() = runBlocking {
        val names = listOf(
            Triple("Motorola", "XT2019", "Moto G8 Plus"), Triple("Motorola", "XT2087-1", "Moto G9 Plus"),
            Triple("Oppo", "CPH2209", "Oppo Reno4 F"), Triple("Oppo", "CPH2293", "Oppo Reno7 Pro 5G"),
            Triple("Oppo", "PEAM00", "Oppo Reno4 SE 5G"), Triple("Nokia", "tA-1087", "Nokia 9 PureView"),
            Triple("Nokia", "tA-1004", "Nokia 8"), Triple("Realme", "RMX1811", "RealMe C1 (2019)"),
        )
        // Appending the index (0 to 7) to the 14-digit prefix gives eight unique 15-digit IMEIs.
        // All records share the same GSM name, so only the model code can tell the devices apart.
        val records = names.mapIndexed { i, (brand, code, _) -> SeedImeiRecord("35600000000010$i", brand, "GSM name", code) }
        // The server is built from the loaded seed with only these records. It gets as many
        // credits as there are checks run below.
        val gsm = AdCentralServer(AdCentralServer.load().copy(imeiRecords = records)).apply { credits[store.organizationId] = names.size }
        names.forEachIndexed { i, (_, code, name) ->
            val model = BuyBackImeiScreenModel(user, store, "bb-1", InMemoryTradeInsRepository(gsm), InMemoryOrganizationRepository(gsm))
            // The model code is the assertion message, so a failure names the code that was
            // misnamed.
            assertEquals(name, model.check("35600000000010$i").model, code)
        }
    }

    @Test
    fun `grey and black listed IMEIs are refused, and saved with their own status`() = runBlocking {
        addBuyBack()
        server.credits[store.organizationId] = 10
        val greyModel = model()
        greyModel.check("356000000000002")
        // The check can also end on a verified state or a popup, so this waits for the error
        // message itself.
        val grey = awaitFirst(greyModel.state) { it.msgError != null }
        assertEquals(IMEIStatus.GRAYLISTED, grey.imeiStatus)
        // Greylisted and blacklisted IMEIs share the blacklisted message and differ only in their
        // status.
        assertEquals(MR.strings.imei_is_blacklisted.localized(), grey.msgError)
        // A refused IMEI is still saved on the trade-in, with its own status.
        awaitBuyBack { it.imeiStatus == "GRAYLISTED" }

        val blackModel = model()
        blackModel.check("356000000000003")
        val black = awaitFirst(blackModel.state) { it.msgError != null }
        assertEquals(IMEIStatus.BLACKLISTED, black.imeiStatus)
        assertEquals(MR.strings.imei_is_blacklisted.localized(), black.msgError)
    }

    @Test
    fun `an unknown IMEI is wrong, a short one is not sent and leaves the check usable`() = runBlocking {
        server.credits[store.organizationId] = 10
        val model = model()
        // An IMEI the server does not know ends with the wrong-number message and stays
        // unverified.
        val unknown = model.check("999999999999999")
        assertEquals(MR.strings.wrong_imei_number.localized(), unknown.msgError)
        assertTrue(!unknown.imeiVerified)

        // A 5-digit IMEI produces no outcome that check could wait for. The test therefore waits a
        // fixed 200 ms and then only asserts that loading ended.
        model.onChangeImei("35600")
        model.onRunImei()
        delay(200)
        assertTrue(!model.state.value.loading)
        // The same model still checks a valid IMEI afterwards, so the short input left nothing
        // stuck.
        assertTrue(model.check("356000000000005").imeiVerified)
    }

    @Test
    fun `without credits the check opens the not enough AdCoins popup, which closes`() = runBlocking {
        val model = model()
        val state = model.check("356000000000005")
        // With no credits set for the organization, the check ends on the popup branch of the
        // helper's predicate instead of verifying.
        assertEquals(Dialog.NotEnoughAdCoins, state.modal)
        assertTrue(!state.imeiVerified)
        model.onCancel()
        assertNull(model.state.value.modal)
    }

    @Test
    fun `the answers price the device as working, cracked or not working, then continue saves it`() = runBlocking {
        addBuyBack()
        server.credits[store.organizationId] = 10
        val model = model()
        model.check("356000000000005")
        model.onChangeDevicePowerOn(true)
        // Each answer reprices the device in the background. Worked through: powered on and not
        // broken gives 150, then broken gives 90, then powered off gives 30.
        awaitFirst(model.state) { it.offer == 150f }
        model.onChangeDeviceBroken(true)
        awaitFirst(model.state) { it.offer == 90f }
        model.onChangeDevicePowerOn(false)
        awaitFirst(model.state) { it.offer == 30f }

        // UNDISPATCHED subscribes to the events flow before onContinue runs, so the event it emits
        // cannot slip past. take(1) ends the collection after that event.
        val event = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { model.eventsFlow.take(1).toList() } }
        model.onContinue()
        assertEquals(listOf<BuyBackImeiScreenModel.Events>(BuyBackImeiScreenModel.Events.OnContinue), event.await())
        // By the time OnContinue arrives, the save has landed. The 30f offer is stored as the
        // Double cost 30.0, and the colour comes from the checked IMEI's record.
        val saved = server.buyBacks.single()
        assertEquals(30.0, saved.cost)
        assertEquals("356000000000005", saved.imei)
        assertEquals("P30 Pro", saved.deviceModel)
        assertEquals("Black", saved.color)
    }

    @Test
    fun `a failed save is notified before the purchase screen opens`() = runBlocking {
        server.credits[store.organizationId] = 10
        // The server holds no trade-in under this uuid, so the save on continue fails.
        val model = model("not-on-server")
        model.check("356000000000005")
        model.onChangeDevicePowerOn(true)
        awaitFirst(model.state) { it.offer == 150f }
        // Collects two events: the failure notice must come first and OnContinue second, which the
        // destructuring below relies on.
        val events = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { model.eventsFlow.take(2).toList() } }
        model.onContinue()
        val (failure, next) = events.await()
        assertEquals(MR.strings.failed_update_tradein.localized(), (failure as BuyBackImeiScreenModel.Events.Notification).message)
        assertEquals(BuyBackImeiScreenModel.Events.OnContinue, next)
    }

    @Test
    fun `a device with no price is not purchased, and Got it leaves`() = runBlocking {
        server.credits[store.organizationId] = 10
        val model = model()
        model.check("356000000000004")
        model.onChangeDevicePowerOn(true)
        // Waits for the power answer to land before sending the next answer.
        awaitFirst(model.state) { it.devicePowerOn == true }
        model.onChangeDeviceBroken(false)
        // For this IMEI's device, pricing fails and the offer stays null.
        assertNull(awaitFirst(model.state) { it.getPricingFailed }.offer)

        val gotIt = async(start = CoroutineStart.UNDISPATCHED) { withTimeout(20_000) { model.eventsFlow.take(1).toList() } }
        model.onGotIt()
        assertEquals(listOf<BuyBackImeiScreenModel.Events>(BuyBackImeiScreenModel.Events.OnGotIt), gotIt.await())
    }

    @Test
    fun `the credits popup turns credits into a total, records a valid request and closes`() = runBlocking {
        val model = model()
        model.onCreditsClick(true)
        assertEquals(Dialog.Credits, model.state.value.modal)
        // 30 credits show as "USD 30.0" and as " 15 Trade-Ins"; the leading space is part of the
        // text.
        model.onCreditsChange("30")
        assertEquals("USD 30.0", model.state.value.totalCreditsValue)
        assertEquals(" 15 Trade-Ins", model.state.value.adCoinsToTradeIns)
        model.onRequestCredits()
        // An amount of 30 is refused: it is marked invalid and no request reaches the server.
        assertTrue(!model.state.value.validCredits)
        assertTrue(server.creditRequests.isEmpty())

        model.onCreditsChange("100")
        model.onRequestCredits()
        assertEquals(Dialog.AdCoinsSucceedSubmit, model.state.value.modal)
        // The request is written in the background, so it is polled for up to 20 s.
        withTimeout(20_000) { while (server.creditRequests.isEmpty()) delay(10) }
        val request = server.creditRequests.single()
        assertEquals("100", request.diagnosticCredits)
        assertEquals("USD 100.0", request.totalCreditsValue)
        // Asking for credits does not change the balance; the organization still has none.
        assertEquals(0, server.credits[store.organizationId] ?: 0)

        model.onCreditsClick(true)
        model.onCreditsChange("50")
        model.onCloseCreditsModal()
        assertNull(model.state.value.modal)
        assertEquals("", model.state.value.diagnosticCredits)
        // Closing the popup clears the entered amount and resets the total to "USD 0.00", which is
        // a different format from the computed totals.
        assertEquals("USD 0.00", model.state.value.totalCreditsValue)
    }
}
