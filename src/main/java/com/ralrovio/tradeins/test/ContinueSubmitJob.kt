/*
 * Sends the trade-in test results for the current buyback to the trade-in repository as one
 * update. The update is built from the state snapshot given at construction, plus the IMEI or
 * serial number and the cosmetic results. On a non-null result it tells the screen model the
 * trade-in was submitted, then creates one tablet manual test per entry in the state's list. On a
 * null result it emits an error notification. Both paths then emit OnContinue.
 */
package com.ralrovio.tradeins.test

import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo

internal class ContinueSubmitJob(
    private val screenModel: TestThisDeviceScreenModel,
    private val state: TestThisDeviceScreenModel.State,
    private val imei: String?,
    private val serialNumber: String?,
    private val testCosmetics: IosDeviceCosmeticTestsInfo?,
) {
    suspend fun execute() {
        // If the test is neither iOS nor Android, or the brand is null, the `?: return` on
        // manufacture leaves execute before the update is sent, and no event is emitted at all. A
        // null grade throws at `state.grade!!`. Missing external diagnostics default to an empty
        // info object for the test's platform, and any other test type gets the iOS one. Both
        // serialUdId and serialNumber prefer the IMEI and fall back to the serial number.
        val updateBuyBackTestItems = screenModel.tradeInsRepository.updateBuyBackTestItems(
            buyBackId = state.buybackUuid,
            deviceExternalDiagnosticsInfo = state.externalDiagnosticTests
                ?: when (state.test) {
                    is DeviceTest.Android -> DeviceExternalDiagnosticsInfo.Android()
                    is DeviceTest.IOS -> DeviceExternalDiagnosticsInfo.IOS()
                    else -> DeviceExternalDiagnosticsInfo.IOS()
                },
            cosmeticTestsInfo = testCosmetics,
            suggestedPrice = state.suggestedPrice,
            serialUdId = imei ?: serialNumber,
            manufacture = when (state.test) {
                is DeviceTest.IOS -> state.test.deviceBasicInfo.brand
                is DeviceTest.Android -> state.test.deviceBasicInfo.brand
                else -> null
            } ?: return,
            model = when (state.test) {
                is DeviceTest.IOS -> state.test.deviceBasicInfo.modelName
                is DeviceTest.Android -> state.test.deviceBasicInfo.modelName
                else -> null
            }.orEmpty(),
            type = state.deviceType.name,
            gradingType = state.grade!!,
            serialNumber = imei ?: serialNumber,
            deviceCapacity = when (state.test) {
                is DeviceTest.IOS -> state.test.deviceBasicInfo.memory
                is DeviceTest.Android -> state.test.deviceBasicInfo.memory
                else -> null
            }?.toString().orEmpty(),
            imeiHistory = state.imeiHistory,
            imeiStatus = state.imeiStatus?.name ?: "-",
            carrierLockFromApi = state.carrierLockStatusFromApi ?: "-",
            imeiResult = state.prologResponse,
            pricing = when (state.organization.tradeinGradingMode) {
                // Pricing data goes to the repository only in standard grading mode.
                TradeinGradingModes.STANDARD -> state.pricingData
                // CMR and eco modes send no pricing at all, even if the state holds pricing data.
                TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> null
            },
            isCarrierLocked = state.isCarrierLocked == true,
            isCarrierLockStatusDefinedByUser = state.isCarrierLockStatusDefinedByUser,
            haveAnAfterMarketReplacementStep = state.haveAnAfterMarketReplacement,
            isOriginalOemSPencilIncluded = state.isOriginalOemSPencilIncluded,
            isInContactWithLiquid = state.isInContactWithLiquid,
            deviceIsFinanced = state.deviceIsFinanced,
            isFrontRearCameraWorking = state.isFrontRearCameraWorking,
        )
        // Runs only when the update returned a non-null result, so manual tests are never created
        // for a failed update.
        updateBuyBackTestItems
            ?.let {
                screenModel.onTradeInSubmitted()
                // Manual tests are created one after another, in list order, against the store and
                // buyback from the snapshot. Their individual results are not checked.
                state.tradeinTabletManualTests.forEach {
                    screenModel.tradeInsRepository.createTradeinTabletManualTest(
                        merchantId = state.store.id,
                        type = it.type,
                        buyBackId = state.buyBack.id,
                        description = it.description,
                        reduction = it.reduction,
                    )
                }
            }

        // A failed update only adds an error notification. Execution still falls through to
        // OnContinue below.
        if (updateBuyBackTestItems == null) {
            screenModel.eventsMutableFlow.emit(
                TestThisDeviceScreenModel.Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_update_tradein.localized(),
                    type = NotificationType.ERROR,
                ),
            )
        }
        // Emitted after both success and failure, so the screen moves on either way. It is skipped
        // only when the early return on a missing brand fires.
        screenModel.eventsMutableFlow.emit(TestThisDeviceScreenModel.Events.OnContinue)
    }
}
