package com.ralrovio.tradeins.test

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.device.DeviceCapabilitiesInfo
import com.adcentral.client.model.device.DevicePartsVerificationInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.PricingData
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.DeviceInternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.ExternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.InternalDiagnosticTestResult
import com.ralrovio.iosdevicetester.IosCosmeticTestResult
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.iosdevicetester.IosPartVerificationResult

class TestThisDeviceScreenModel(
    private val tradeInsRepository: TradeInsRepository
) : StateScreenModel<TestThisDeviceScreenModel.State>(State()) {

    init {
        getDeviceBasicInfoFeatureFlag()
    }

    private suspend fun updateBuybackOnCancel() {
        // The whole upload reads this one snapshot, so a state change while the suspend call runs
        // cannot mix old and new fields into one record.
        val state = state.value
        val testedDevice = state.test
        val imei = when (testedDevice) {
            is DeviceTest.IOS -> {
                testedDevice.deviceBasicInfo.imei
            }

            is DeviceTest.Android -> {
                testedDevice.deviceBasicInfo.imei
            }

            else -> {
                null
            }
        }
        val serialNumber = when (testedDevice) {
            is DeviceTest.IOS -> {
                testedDevice.deviceBasicInfo.serialNumber
            }

            is DeviceTest.Android -> {
                testedDevice.deviceBasicInfo.serialNumber
            }

            else -> {
                null
            }
        }

        // This `when` has no else branch, so every grading mode must be listed here. CMR_MODE and
        // ECO_MODE share the eco damage levels; STANDARD uses the standard ones.
        val cosmeticInfo = when (state.organization.tradeinGradingMode) {
            TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                IosDeviceCosmeticTestsInfo(
                    screen = state.screenEcoDamageLevel?.toIosCosmeticTestResult(),
                    frame = state.frameEcoDamageLevel?.toIosCosmeticTestResult(),
                    camera = state.cameraEcoDamageLevel?.toIosCosmeticTestResult(),
                    backScreen = state.backScreenEcoDamageLevel?.toIosCosmeticTestResult(),
                )
            }

            TradeinGradingModes.STANDARD -> {
                IosDeviceCosmeticTestsInfo(
                    screen = state.screenDamageLevel?.toIosCosmeticTestResult(),
                    frame = state.frameDamageLevel?.toIosCosmeticTestResult(),
                    camera = state.cameraDamageLevel?.toIosCosmeticTestResult(),
                    backScreen = state.backScreenDamageLevel?.toIosCosmeticTestResult(),
                )
            }
        }

        tradeInsRepository.updateBuyBackTestItems(
            buybackUuid = state.buybackUuid,
            deviceExternalDiagnosticsInfo = state.externalDiagnosticTests
                ?: if (state.type == DeviceTestTypes.ANDROID) {
                    DeviceExternalDiagnosticsInfo.Android()
                } else {
                    DeviceExternalDiagnosticsInfo.IOS()
                },
            deviceCosmeticTestsInfo = cosmeticInfo,
            suggestedPrice = state.suggestedPrice,
            deviceIdentifier = imei ?: serialNumber ?: "",
            brand = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.brand
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.brand
                }

                else -> {
                    null
                }
            } ?: "",
            modelName = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.modelName
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.modelName
                }

                else -> {
                    null
                }
            } ?: "",
            deviceType = state.deviceType.name,
            grading = state.grade ?: TradeinGradingTypes.A,
            identifier = imei ?: serialNumber ?: "",
            color = when (testedDevice) {
                is DeviceTest.IOS -> {
                    testedDevice.deviceBasicInfo.enclosureColor
                }

                is DeviceTest.Android -> {
                    testedDevice.deviceBasicInfo.color
                }

                else -> {
                    null
                }
            } ?: "",
            imeiHistory = state.imeiHistory,
            imeiStatus = state.imeiStatus?.name ?: "-",
            simLockStatus = state.carrierLockStatusFromApi ?: "-",
            prologResponse = state.prologResponse,
            pricingData = when (state.organization.tradeinGradingMode) {
                TradeinGradingModes.CMR_MODE, TradeinGradingModes.ECO_MODE -> {
                    null
                }

                TradeinGradingModes.STANDARD -> {
                    state.pricingData
                }
            },
            carrierLockStatus = state.isCarrierLocked == true,
            isCarrierLockStatusDefinedByUser = state.isCarrierLockStatusDefinedByUser,
            haveAnAfterMarketReplacement = state.haveAnAfterMarketReplacement,
            isOriginalOemSPencilIncluded = state.isOriginalOemSPencilIncluded,
            onContactWithLiquid = state.isInContactWithLiquid,
            deviceIsFinanced = state.deviceIsFinanced,
            isFrontRearCameraWorking = state.isFrontRearCameraWorking
        )
    }

    private fun testsPassed(info: DeviceExternalDiagnosticsInfo.IOS): Boolean {
        // Mutable so GPS can be appended below. The list is never empty, so all() cannot pass
        // vacuously.
        val tests = mutableListOf(
            info.touchscreen,
            info.ringerOn,
            info.ringerOff,
            info.actionButton,
            info.captureButton,
            info.homeButton,
            info.audioJack,
            info.touchId,
            info.faceId,
            info.proximity,
            info.volumeUp,
            info.volumeDown,
            info.powerButton,
        )
        // GPS counts toward the pass result only when useGpsForIos is set. This matches
        // toPresentation, which shows gpsIC as COMING_SOON otherwise. The flag is read at call
        // time, not captured.
        if (state.value.useGpsForIos) {
            tests.add(info.gps)
        }
        return tests.all { it.isSuccess() }
    }

    private fun testsPassed(internalInfo: DeviceInternalDiagnosticsInfo.IOS): Boolean {
        // gpsIC is not in this list, so the internal pass result never depends on GPS.
        return listOf(
            internalInfo.bluetoothIC,
            internalInfo.wifiIC,
            internalInfo.frontCameraIC,
            internalInfo.backCameraIC,
            internalInfo.accelGyroIC,
            internalInfo.tristarIC,
            internalInfo.ambientLightIC,
            internalInfo.biometricsIC,
            internalInfo.multiTouchIC,
            internalInfo.nfcIC,
            internalInfo.frontIRCameraIC,
            internalInfo.frontIRProjectorIC,
            internalInfo.telephotoCameraIC,
            internalInfo.ultraWideCameraIC
        ).all { it.isSuccess() }
    }

    /**
     * A single failed part among battery, screen, fingerprint and cameras fails the whole check.
     */
    private fun testsPassed(partsInfo: com.ralrovio.iosdevicetester.DevicePartsVerificationInfo): Boolean {
        return listOf(
            partsInfo.battery,
            partsInfo.screen,
            partsInfo.fingerPrint,
            partsInfo.frontCamera,
            partsInfo.backCamera
        ).all { it.isSuccess() }
    }

    // Marks the checks for hardware the device lacks as not applicable.
    private fun DeviceInternalDiagnosticsInfo.IOS.toPresentation(
        deviceCapabilitiesInfo: com.ralrovio.iosdevicetester.DeviceCapabilitiesInfo.IOS?
    ): DeviceInternalDiagnosticsInfo.IOS {
        // When deviceCapabilitiesInfo is null, every capability check below compares null to true
        // and fails, so every gated result becomes NOT_APPLY.
        return this.let { deviceInternalDiagnosticTestsInfo ->
            DeviceInternalDiagnosticsInfo.IOS(
                bluetoothIC = deviceInternalDiagnosticTestsInfo.bluetoothIC,
                wifiIC = deviceInternalDiagnosticTestsInfo.wifiIC,
                gpsIC = if (state.value.useGpsForIos) {
                    deviceInternalDiagnosticTestsInfo.gpsIC
                } else {
                    InternalDiagnosticTestResult.COMING_SOON
                },
                frontCameraIC = if (deviceCapabilitiesInfo?.hasFrontCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontCameraIC
                },
                backCameraIC = if (deviceCapabilitiesInfo?.hasBackCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.backCameraIC
                },
                accelGyroIC = if (deviceCapabilitiesInfo?.hasAccelGyro != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.accelGyroIC
                },
                tristarIC = if (deviceCapabilitiesInfo?.hasBattery == true && deviceCapabilitiesInfo?.hasTristar == true) {
                    deviceInternalDiagnosticTestsInfo.tristarIC
                } else {
                    InternalDiagnosticTestResult.NOT_APPLY
                },
                ambientLightIC = if (deviceCapabilitiesInfo?.hasAmbientLightSensor != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.ambientLightIC
                },
                biometricsIC = InternalDiagnosticTestResult.NOT_APPLY,
                multiTouchIC = if (deviceCapabilitiesInfo?.has3DTouch != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.multiTouchIC
                },
                nfcIC = if (deviceCapabilitiesInfo?.hasNFC != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.nfcIC
                },
                frontIRCameraIC = if (deviceCapabilitiesInfo?.hasFrontIRCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontIRCameraIC
                },
                frontIRProjectorIC = if (deviceCapabilitiesInfo?.hasFrontIRProjector != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.frontIRProjectorIC
                },
                telephotoCameraIC = if (deviceCapabilitiesInfo?.hasTelephotoCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.telephotoCameraIC
                },
                superWideCameraIC = if (deviceCapabilitiesInfo?.hasUltraWideCamera != true) {
                    InternalDiagnosticTestResult.NOT_APPLY
                } else {
                    deviceInternalDiagnosticTestsInfo.ultraWideCameraIC
                }
            )
        }
    }
}
