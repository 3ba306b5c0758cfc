package com.ralrovio.checkin.model

import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.device.DeviceBasicInfo

/** A customer receipt for a ticket printer. */
data class PrintInfoModel(
    val date: String = "",
    val customer: Customer = Customer(),
    val device: DeviceBasicInfo = DeviceBasicInfo(),
    val store: Store = Store(),
    val orderId: String = "",
    val paymentMethod: String = "",
    val price: String = "",
)
