/*
 * Turns the state flow into a stream of grading data or null, keeping the device type and screen
 * model from construction and passing them to a new mapping collector on each collect call.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTypes
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.GradingData
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel.State
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class GradingDataFlow(private val upstream: Flow<State>, private val deviceType: DeviceTypes, private val model: TestThisDeviceScreenModel) : Flow<GradingData?> {
    override suspend fun collect(collector: FlowCollector<GradingData?>) {
        upstream.collect(GradingDataMapCollector(collector, deviceType, model))
    }
}
