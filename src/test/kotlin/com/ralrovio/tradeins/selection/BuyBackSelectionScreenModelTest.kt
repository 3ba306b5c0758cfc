/*
 * Tests BuyBackSelectionScreenModel against the ServerTest server: loading the trade-in and its
 * tablet option, emitting a device-connection event on a test choice, reading settings for a
 * standard organization, and sending support messages. Each event is awaited by a collector
 * started before the action that emits it.
 */
package com.ralrovio.tradeins.selection

import com.adcentral.client.model.core.OrganizationTypes
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.tradeins.ServerTest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class BuyBackSelectionScreenModelTest : ServerTest() {
    /**
     * Builds a model for a buy-back uuid, defaulting to bb-1 and to the fixture organization.
     */
    private fun model(uuid: String = "bb-1", organization: com.adcentral.client.model.core.Organization = this.organization) =
        BuyBackSelectionScreenModel(uuid, store, organization, users, tradeIns, organizations)

    @Test
    fun `loads the trade-in and the tablet option, and a choice emits the device connection`() = runBlocking {
        val buyBack = addBuyBack().copy(store = store) // the server answers it with its store
        val model = model()
        // Waits for both the trade-in and the tablet flag, since they may arrive in separate state
        // updates.
        val state = awaitFirst(model.state) { it.tradeIn != null && it.showTabletTest }
        assertEquals(buyBack, state.tradeIn)

        // UNDISPATCHED subscribes at once, before the choice below emits, so the event cannot be
        // missed.
        val event = async(start = CoroutineStart.UNDISPATCHED) { model.eventsFlow.first() }
        model.onAndroidTest(DeviceTypes.TABLET)
        assertEquals(
            BuyBackSelectionScreenModel.Events.OnDeviceConnection(buyBack, DeviceTypes.TABLET, DeviceTestTypes.ANDROID),
            event.await()
        )
    }

    @Test
    fun `a standard organization reads the settings of the AdCentral organization`() = runBlocking {
        addBuyBack()
        // The test passes only if the tablet flag still appears for a standard organization with a
        // different id.
        val model = model(organization = organization.copy(id = 7, type = OrganizationTypes.STANDARD))
        awaitFirst(model.state) { it.showTabletTest }
        // Gives runBlocking a Unit result, as a test method must return nothing.
        Unit
    }

    @Test
    fun `contact support records the inquiry, and a failure notifies an error`() = runBlocking {
        val model = model()
        // Subscribes before the call, as above, so its notification is caught.
        val success = async(start = CoroutineStart.UNDISPATCHED) { model.eventsFlow.first() }
        model.customerContactSupport("The device does not charge")
        assertEquals("Your message was sent to support.", (success.await() as BuyBackSelectionScreenModel.Events.Notification).message)
        assertEquals(listOf(store.id to "The device does not charge"), server.userFeedback)

        val failure = async(start = CoroutineStart.UNDISPATCHED) { model.eventsFlow.first() }
        // A blank message fails, and the error notification carries an empty message.
        model.customerContactSupport(" ")
        val error = failure.await() as BuyBackSelectionScreenModel.Events.Notification
        assertEquals("Something went wrong" to "", error.title to error.message)
    }
}
