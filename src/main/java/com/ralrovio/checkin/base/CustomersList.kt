package com.ralrovio.checkin.base

import cafe.adriel.voyager.core.screen.Screen
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.ralrovio.checkin.keyvalue.CompositionLocalKey
import kotlinx.coroutines.flow.MutableSharedFlow

/** The customers module: the screen that picks a flow's customer, and what it hands on. */
object CustomersList {
    /** The flow that receives the picked or edited customer. */
    object CustomerListener : CompositionLocalKey<MutableSharedFlow<Customer>>

    /** A screen that picks or edits the customer of the flow; the dashboards draw the trade-in id over it. */
    interface CustomerModule

    /** The screen that picks the customer of a [type] flow ([CustomersListScreen]). */
    operator fun invoke(type: CheckinFeatureTypes): Screen = CustomersListScreen(type)
}
