/*
 * Exposes a State flow as a Boolean? flow of isFrontRearCameraWorking by wrapping the collector on
 * each collection.
 */
package com.ralrovio.tradeins.test

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FrontRearCameraWorkingFlow(
    private val source: Flow<TestThisDeviceScreenModel.State>,
) : Flow<Boolean?> {
    override suspend fun collect(collector: FlowCollector<Boolean?>) {
        // Each call collects source anew through a fresh collector, so mapping happens only while
        // collected.
        source.collect(FrontRearCameraWorkingCollector(collector))
    }
}
