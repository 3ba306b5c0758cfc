package com.ralrovio.tradeins.test

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTestTypes
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.PricingData
import com.adcentral.client.model.tradeins.TradeInSettings
import com.ralrovio.checkin.model.tradeins.DeviceLockStep
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.gsm.client.GsmV2ContentResponse
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.gsm.client.PrologMobileContentResponse
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import kotlin.time.Duration
import kotlinx.coroutines.Job
import kotlinx.datetime.Instant

/**
 * Holds a single State value and starts from the one passed in; the caller must supply a fully
 * built initial state.
 */
class TestThisDeviceScreenModel(initialState: State) :
    StateScreenModel<TestThisDeviceScreenModel.State>(initialState) {

    /**
     * Immutable snapshot of the whole test screen: every field is a val, so the screen only
     * changes when a new State instance is published. Many fields are nullable, and null compares
     * equal only to null in the checks below.
     */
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
        val openedMenu: MenuSelection?, //dropDown with values
        val pricesOpen: Boolean,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        val faceIdTooltip: String?,  //tool tip on diagnostic widget
        val screenDamageLevel: DamageLevel?,
        val screenEcoDamageLevel: EcoDamageLevel?,
        val backScreenDamageLevel: DamageLevel?,
        val backScreenEcoDamageLevel: EcoDamageLevel?,
        val frameDamageLevel: DamageLevel?,
        val frameEcoDamageLevel: EcoDamageLevel?,
        val cameraDamageLevel: DamageLevel?,
        val cameraEcoDamageLevel: EcoDamageLevel?,
        val openedPopupSection: PopupSections?, //section popup with damage buttons
        val wasReadingDevice: Boolean,
        val lastTest: Instant?,
        val test: DeviceTest?,
        val deviceTestId: Int?,
        val suggestedPrice: Float,
        val guaranteedPrice: Float,
        val profit: Float,
        val grade: TradeinGradingTypes?,
        val fullyFunctional: Boolean?,
        val imeiVerified: Boolean,
        val imeiStatus: IMEIStatus?,
        val imeiHistory: List<ImeiHistory>,
        val prologResponse: PrologMobileContentResponse?,
        val hasEditedPrice: Boolean,
        val actualDiagnosticCredits: Int,
        val diagnosticCredits: String,
        val creditValue: Double,
        val validCredits: Boolean,
        val totalCreditsValue: String,
        val diagnosticCreditsCurrency: DiagnosticCreditsCurrency,
        val allowSubmitCredits: Boolean,
        val adCoinsToTradeIns: String,
        val isSuccess: Boolean, // Trade-In submitted and sent successfully
        val timeStarted: Instant,
        val timeLeft: Duration,
        val timeEnd: Instant,
        val tradeInCost: Int,
        val lockedImei: String?,
        val deviceLockSteps: List<DeviceLockStep>,
        val currentDeviceLockStep: Int,
        val deviceLockStepsCompleted: List<Int>,
        val lockReviewOffer: Boolean,
        val isCarrierLocked: Boolean?,
        val carrierLockColor: Long,
        val testingJobs: List<Job>,
        val modal: Dialog?,
        val isOpen: Boolean,
        val isFirstTest: Boolean,
        val carrierLockStatusFromApi: String?,
        val pricingData: PricingData?,
        val passcodeConfiguredChanged: Boolean,
        val passcodeRequiresDeviceLocked: Boolean,
        val passcodeUpdated: Boolean,
        val accountLocksUpdated: Boolean,
        val passcodeNewValue: Boolean?,
        val mDMNewValue: Boolean?,
        val activationLockNewValue: Boolean?,
        val iCloudNewValue: Boolean?,
        val fMIPNewValue: Boolean?,
        val profilesNewValue: Int?,
        val googleNewValue: Boolean?,
        val mdmRequiresActivation: Boolean,
        val gsmResult: GsmV2ContentResponse?,
        val tradeInSettings: TradeInSettings?,
        val haveAnAfterMarketReplacement: Boolean?,
        val isOriginalOemSPencilIncluded: Boolean?,
        val isFrontRearCameraWorking: Boolean?,
        val useGpsForAndroid: Boolean,
        val useGpsForIos: Boolean,
        val useAudioJackForAndroid: Boolean,
        val deviceIsFinanced: Boolean?,
        val isCarrierLockStatusDefinedByUser: Boolean,
        val partsVerificationAvailableKeys: Int,
        /**
         * Used to show alert asking for device activation.
         */
        val showDeviceActivationAlert: Boolean,
        val timeActivationLeft: Duration,
    ) {
        // StateScreenModel keeps this State in a MutableStateFlow, which drops a new value that
        // equals the current one. This method therefore decides which updates reach collectors. A
        // field left out here would let a change to only that field be silently skipped.
        override fun equals(other: Any?): Boolean {
            // Same instance short-circuits the field-by-field walk, which is the common case when
            // an update leaves the state unchanged.
            if (this === other) return true
            // Null and any non-State value fail here, so every check below can read other's fields
            // directly.
            if (other !is State) return false

            if (type != other.type) return false
            if (user != other.user) return false
            if (store != other.store) return false
            if (deviceType != other.deviceType) return false
            if (organization != other.organization) return false
            if (buybackUuid != other.buybackUuid) return false
            if (buyBack != other.buyBack) return false
            if (customer != other.customer) return false
            if (qrCode != other.qrCode) return false

            if (enableManualTests != other.enableManualTests) return false
            if (batteryHealth != other.batteryHealth) return false
            if (partsVerificationPassed != other.partsVerificationPassed) return false
            if (partsVerificationPassedScreen != other.partsVerificationPassedScreen) return false
            if (internalDiagnosticsPassed != other.internalDiagnosticsPassed) return false
            if (externalDiagnosticsPassed != other.externalDiagnosticsPassed) return false
            if (openedMenu != other.openedMenu) return false
            if (pricesOpen != other.pricesOpen) return false
            if (externalDiagnosticTests != other.externalDiagnosticTests) return false
            if (faceIdTooltip != other.faceIdTooltip) return false
            if (screenDamageLevel != other.screenDamageLevel) return false
            if (screenEcoDamageLevel != other.screenEcoDamageLevel) return false
            if (backScreenDamageLevel != other.backScreenDamageLevel) return false
            if (backScreenEcoDamageLevel != other.backScreenEcoDamageLevel) return false
            if (frameDamageLevel != other.frameDamageLevel) return false
            if (frameEcoDamageLevel != other.frameEcoDamageLevel) return false
            if (cameraDamageLevel != other.cameraDamageLevel) return false
            if (cameraEcoDamageLevel != other.cameraEcoDamageLevel) return false
            if (openedPopupSection != other.openedPopupSection) return false

            if (wasReadingDevice != other.wasReadingDevice) return false
            if (lastTest != other.lastTest) return false
            if (test != other.test) return false
            if (deviceTestId != other.deviceTestId) return false
            // Float fields use compareTo rather than == so that a NaN price equals a NaN price. A
            // state holding NaN would otherwise never equal itself and would count as changed on
            // every comparison. Under compareTo, -0.0f and 0.0f count as different values.
            if (suggestedPrice.compareTo(other.suggestedPrice) != 0) return false
            if (guaranteedPrice.compareTo(other.guaranteedPrice) != 0) return false
            if (profit.compareTo(other.profit) != 0) return false
            if (grade != other.grade) return false
            if (fullyFunctional != other.fullyFunctional) return false
            if (imeiVerified != other.imeiVerified) return false
            if (imeiStatus != other.imeiStatus) return false
            // The IMEI history and the other list fields are compared element by element. A new
            // list holding equal entries in the same order does not count as a change, while a
            // reordered one does.
            if (imeiHistory != other.imeiHistory) return false
            if (prologResponse != other.prologResponse) return false
            if (hasEditedPrice != other.hasEditedPrice) return false
            if (actualDiagnosticCredits != other.actualDiagnosticCredits) return false
            if (diagnosticCredits != other.diagnosticCredits) return false
            // Same compareTo rule as the prices: a NaN credit value equals itself, and -0.0
            // differs from 0.0.
            if (creditValue.compareTo(other.creditValue) != 0) return false
            if (validCredits != other.validCredits) return false
            if (totalCreditsValue != other.totalCreditsValue) return false
            if (diagnosticCreditsCurrency != other.diagnosticCreditsCurrency) return false
            if (allowSubmitCredits != other.allowSubmitCredits) return false
            if (adCoinsToTradeIns != other.adCoinsToTradeIns) return false
            if (isSuccess != other.isSuccess) return false
            if (timeStarted != other.timeStarted) return false
            // The time fields take part in equality, so each countdown update that produces a new
            // Duration is published as a new state, even when nothing else changed.
            if (timeLeft != other.timeLeft) return false
            if (timeEnd != other.timeEnd) return false
            if (tradeInCost != other.tradeInCost) return false
            if (lockedImei != other.lockedImei) return false
            if (deviceLockSteps != other.deviceLockSteps) return false
            // The current lock step index and the completed step list are compared separately, so
            // moving to another step without completing one still counts as a change.
            if (currentDeviceLockStep != other.currentDeviceLockStep) return false
            if (deviceLockStepsCompleted != other.deviceLockStepsCompleted) return false
            if (lockReviewOffer != other.lockReviewOffer) return false
            if (isCarrierLocked != other.isCarrierLocked) return false
            if (carrierLockColor != other.carrierLockColor) return false
            if (testingJobs != other.testingJobs) return false
            if (modal != other.modal) return false
            if (isOpen != other.isOpen) return false
            if (isFirstTest != other.isFirstTest) return false
            if (carrierLockStatusFromApi != other.carrierLockStatusFromApi) return false
            if (pricingData != other.pricingData) return false
            if (passcodeConfiguredChanged != other.passcodeConfiguredChanged) return false
            if (passcodeRequiresDeviceLocked != other.passcodeRequiresDeviceLocked) return false
            if (passcodeUpdated != other.passcodeUpdated) return false
            if (accountLocksUpdated != other.accountLocksUpdated) return false
            if (passcodeNewValue != other.passcodeNewValue) return false
            if (mDMNewValue != other.mDMNewValue) return false
            if (activationLockNewValue != other.activationLockNewValue) return false
            if (iCloudNewValue != other.iCloudNewValue) return false
            if (fMIPNewValue != other.fMIPNewValue) return false
            if (profilesNewValue != other.profilesNewValue) return false
            if (googleNewValue != other.googleNewValue) return false
            if (mdmRequiresActivation != other.mdmRequiresActivation) return false
            if (gsmResult != other.gsmResult) return false
            if (tradeInSettings != other.tradeInSettings) return false
            if (haveAnAfterMarketReplacement != other.haveAnAfterMarketReplacement) return false
            if (isOriginalOemSPencilIncluded != other.isOriginalOemSPencilIncluded) return false
            if (isFrontRearCameraWorking != other.isFrontRearCameraWorking) return false
            if (useGpsForAndroid != other.useGpsForAndroid) return false
            if (useGpsForIos != other.useGpsForIos) return false
            if (useAudioJackForAndroid != other.useAudioJackForAndroid) return false
            if (deviceIsFinanced != other.deviceIsFinanced) return false
            if (isCarrierLockStatusDefinedByUser != other.isCarrierLockStatusDefinedByUser) return false
            if (partsVerificationAvailableKeys != other.partsVerificationAvailableKeys) return false
            if (showDeviceActivationAlert != other.showDeviceActivationAlert) return false
            if (showInputCredentialsAlert != other.showInputCredentialsAlert) return false
            if (showManualActivationAlert != other.showManualActivationAlert) return false
            if (showDeviceRejectedAlert != other.showDeviceRejectedAlert) return false
            if (showDeviceActivationResultAlert != other.showDeviceActivationResultAlert) return false
            if (activateAfterWifi != other.activateAfterWifi) return false
            if (showInputWifiAlert != other.showInputWifiAlert) return false
            if (wifiSsid != other.wifiSsid) return false
            if (wifiPassword != other.wifiPassword) return false
            if (wifiSettingsExist != other.wifiSettingsExist) return false
            if (wrongWifiSsidOrWifiPassword != other.wrongWifiSsidOrWifiPassword) return false
            if (wrongEmailOrPassword != other.wrongEmailOrPassword) return false
            if (linkedId != other.linkedId) return false
            if (skipSetupFirst != other.skipSetupFirst) return false
            if (setupIsCompleted != other.setupIsCompleted) return false
            if (allowActivateDevice != other.allowActivateDevice) return false
            if (timeActivationStarted != other.timeActivationStarted) return false
            if (timeActivationLeft != other.timeActivationLeft) return false
            if (timeActivationEnd != other.timeActivationEnd) return false
            if (tradeinTabletManualTests != other.tradeinTabletManualTests) return false
            if (deviceConnectionLost != other.deviceConnectionLost) return false
            if (isInContactWithLiquid != other.isInContactWithLiquid) return false

            // Reaching this line means every field checked above matched.
            return true
        }
    }
}
