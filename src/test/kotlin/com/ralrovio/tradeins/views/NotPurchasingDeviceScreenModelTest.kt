/*
 * Checks that NotPurchasingDeviceScreenModel's isOpen follows onOpenScreen and onCloseScreen, and
 * that onContinue emits OnContinue.
 */
package com.ralrovio.tradeins.views

import com.ralrovio.tradeins.ServerTest
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class NotPurchasingDeviceScreenModelTest : ServerTest() {
    @Test
    fun `opening, closing and continuing`() = runBlocking {
        val model = NotPurchasingDeviceScreenModel()
        model.onOpenScreen()
        assertEquals(true, model.state.value.isOpen)
        model.onCloseScreen()
        assertEquals(false, model.state.value.isOpen)
        // Collection starts undispatched, so the listener is subscribed before onContinue emits.
        val event = async(start = CoroutineStart.UNDISPATCHED) { model.eventsFlow.first() }
        model.onContinue()
        assertEquals(NotPurchasingDeviceScreenModel.Events.OnContinue, event.await())
    }
}
