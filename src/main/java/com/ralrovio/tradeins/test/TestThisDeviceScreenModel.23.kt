package com.ralrovio.tradeins.test

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo

class TestThisDeviceScreenModel(initialState: State) : StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    data class State(
        val type: DeviceTestTypes,
        val user: User,
        val store: Store,
        val deviceType: DeviceTypes,
        val organization: Organization,
        val buybackUuid: String,
        val buyBack: BuyBack,
        val customer: Customer,
        val qrCode: ImageBitmap?,
        val enableManualTests: Boolean,
        val batteryHealth: Int?,
        val partsVerificationPassed: Boolean?,
        val partsVerificationPassedScreen: Boolean?,
        val internalDiagnosticsPassed: Boolean?,
        val externalDiagnosticsPassed: Boolean?,
        val openedMenu: MenuSelection?,
        val pricesOpen: Boolean,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        val faceIdTooltip: String?,
        val screenDamageLevel: DamageLevel?,
        val screenEcoDamageLevel: EcoDamageLevel?,
        val backScreenDamageLevel: DamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,
        val frameDamageLevel: DamageLevel?,
    )

    data class ManualTestsChecks(
        val gradingData: GradingData?,
        val prologResponse: PrologMobileContentResponse?,
        val isCarrierLocked: Boolean?,
        val haveAnAfterMarketReplacement: Boolean?,
        val isOriginalOemSPencilIncluded: Boolean?,
        val isInContactWithLiquid: Boolean?,
        val isFrontRearCameraWorking: Boolean?,
    )

    /**
     * The constructor values are private, so outside code can't read them back and must use the
     * grade flags.
     */
    data class GradingData(
        private val deviceType: DeviceTypes,
        private val batteryHealth: Int,
        private val partsVerificationPassed: Boolean,
        private val partsVerificationPassedScreen: Boolean,
        private val internalDiagnosticsPassed: Boolean,
        private val externalDiagnosticsPassed: Boolean,
        private val screenDamageLevel: DamageLevel?,
        private val frameDamageLevel: DamageLevel?,
        private val cameraDamageLevel: DamageLevel?,
        private val backScreenDamageLevel: DamageLevel?,
        private val screenEcoDamageLevel: EcoDamageLevel?,
        private val frameEcoDamageLevel: EcoDamageLevel?,
        private val cameraEcoDamageLevel: EcoDamageLevel?,
        private val backScreenEcoDamageLevel: EcoDamageLevel?,
        private val tabletManualTests: List<TradeinTabletManualTest?>?
    ) {

        // Grade C+ requires no INCISIONI_2 damage and at least one INCISIONI_1 damage.
        val isGradeCPlus: Boolean
            get() {
                // This check runs first, so any INCISIONI_2 entry rules out C plus even when
                // INCISIONI_1 entries exist. C plus and C minus are therefore never both true.
                if (damageEco.any { it == EcoDamageLevel.INCISIONI_2 }) return false
                val hasSomeDamage = damageEco.count {
                    it == EcoDamageLevel.INCISIONI_1
                }
                // For example, two INCISIONI_1 entries give C plus; one INCISIONI_1 with one
                // INCISIONI_2 gives C minus only.
                return hasSomeDamage >= 1
            }

        // True as soon as one INCISIONI_2 entry exists, whatever else is present. When damageEco
        // is empty or has neither level, both grade flags are false.
        val isGradeCMinus: Boolean
            get() {
                val hasSomeDamage = damageEco.count {
                    it == EcoDamageLevel.INCISIONI_2
                }
                return hasSomeDamage >= 1
            }

    }

}
