/*
 * Tests BuyBackOfferScreenModel, which is built from a trade-in uuid, the string "UNLOCKED", a
 * cost of 120.5f, the store and a repository. The first test seeds a device test and a trade-in
 * that carries an IMEI status and history. It waits for both to load, then accepts the offer and
 * continues. The second test holds the repository behind a deferred and completes it only once a
 * collector is listening, so the load-failure notice is not emitted before anyone listens.
 */
package com.ralrovio.tradeins.offer

import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceCapabilitiesInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.tradeins.ServerTest
import com.ralrovio.tradeins.test.IMEIStatus
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.encodeToJsonElement
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class BuyBackOfferScreenModelTest : ServerTest() {
    /**
     * Stored on the trade-in as JSON and expected back, decoded and equal.
     */
    private val history = listOf(ImeiHistory("356789012345678", "CLEAN", "2026-12-01"))

    private fun model(uuid: String, repository: com.ralrovio.checkin.repository.tradeins.TradeInsRepository = tradeIns) =
        BuyBackOfferScreenModel(uuid, "UNLOCKED", 120.5f, store, repository)

    /**
     * Throws ClassCastException if the event is not a Notification.
     */
    private fun message(event: BuyBackOfferScreenModel.Events) = (event as BuyBackOfferScreenModel.Events.Notification).message

    @Test
    fun `loads the trade-in, its IMEI history and the device test, then accepts and continues`() = runBlocking {
        server.deviceTests.add(
            DeviceTest.IOS(id = 5, deviceBasicInfo = DeviceBasicInfo(modelName = "iPhone 13"), deviceCapabilitiesInfo = DeviceCapabilitiesInfo(hasTelephony = false))
        )
        // testId 5 links the trade-in to the device test added above.
        addBuyBack(BuyBack(uuid = "bb-1", storeId = store.id, testId = 5, imeiStatus = "CLEAN", imeiHistory = Json.encodeToJsonElement(history)))
        val model = model("bb-1")
        // The model name comes from the device test, so once it is set, the test has loaded too.
        val state = awaitFirst(model.state) { it.basicInfo.modelName != null }
        assertEquals(history, state.imeiHistory)
        assertEquals(IMEIStatus.CLEAN, state.imeiStatus)
        // The cost comes from the constructor argument, not from the trade-in.
        assertEquals(120.5f, state.cost)
        assertEquals(false, state.hasTelephony)

        model.onAcceptOffer()
        awaitFirst(model.state) { it.acceptedOffer }
        assertTrue(server.buyBacks.single().offerAccepted)

        // Subscribes before onContinue so its event cannot be missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { model.eventsFlow.first() }
        model.onContinue()
        assertEquals(BuyBackOfferScreenModel.Events.OnContinue, event.await())
    }

    @Test
    fun `a missing trade-in or test is notified, and so is a failed accept`() = runBlocking {
        val open = CompletableDeferred<Unit>()
        val noTradeIn = model("missing", gatedTradeIns(open))
        val first = async(start = CoroutineStart.UNDISPATCHED) { noTradeIn.eventsFlow.first() }
        open.complete(Unit)
        // No trade-in is stored under "missing", so loading fails.
        assertEquals("The trade-in could not be loaded.", message(first.await()))

        // No device test has id 9, so the trade-in loads but the test does not.
        addBuyBack(BuyBack(uuid = "bb-2", storeId = store.id, testId = 9))
        val noTestOpen = CompletableDeferred<Unit>()
        val noTest = model("bb-2", gatedTradeIns(noTestOpen))
        val second = async(start = CoroutineStart.UNDISPATCHED) { noTest.eventsFlow.first() }
        noTestOpen.complete(Unit)
        assertEquals("The device test could not be loaded.", message(second.await()))

        // With the trade-in gone, accepting the offer has nothing to update and fails.
        server.buyBacks.clear()
        val third = async(start = CoroutineStart.UNDISPATCHED) { noTest.eventsFlow.first() }
        noTest.onAcceptOffer()
        assertEquals("The offer could not be accepted.", message(third.await()))
    }
}
