/*
 * Builds and holds the state of the trade-in summary screen as a Voyager StateScreenModel, whose
 * single State value is what the screen reads. The initial State merges two sources. The check-in
 * flow and the trade-in uuid come from the shared local storage, and the device's camera list
 * comes from the shared platform camera. Every other field starts at a neutral default: popups and
 * modals closed, the activity feed empty and not loading, no photos, no QR code and a cosmetic
 * test with no defects. The State is a data class, so each change replaces the whole value with a
 * new one.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.tradeins.test.PopupSections

/**
 * Building this model needs a populated check-in flow. The `!!` on store, featureType,
 * organization, buyBack and customer throws a NullPointerException if the flow value is null or
 * any of those fields is null. Each field reads getCheckinFlow().value separately. A missing
 * trade-in uuid becomes an empty string instead of failing. Feed paging starts at feedOffset 0
 * with feedLimit 5, a first window of five items. availableCameras is asked for once, here, and
 * currentCamera 0 points at the first entry of that list.
 */
class SummaryScreenModel(
    private val user: User,
    private val deviceCode: String?,
) : StateScreenModel<SummaryScreenModel.State>(
    State(
        store = LocalStorage.shared.getCheckinFlow().value?.store!!,
        user = user,
        buybackUuid = LocalStorage.shared.getTradeInUuid() ?: "",
        featureType = LocalStorage.shared.getCheckinFlow().value?.featureType!!,
        organization = LocalStorage.shared.getCheckinFlow().value?.organization!!,
        buyback = LocalStorage.shared.getCheckinFlow().value?.buyBack!!,
        customer = LocalStorage.shared.getCheckinFlow().value?.customer!!,
        qrCode = null,
        showSummaryPopup = false,
        openedPopupSection = null,
        test = null,
        externalDiagnosticTests = null,
        cosmeticTest = IosDeviceCosmeticTestsInfo(
            null,
            null,
            ScreenConditionTypes.NONE,
            null,
            IosDeviceFrameConditionTypes.NONE,
            null,
            IosDeviceBodyConditionTypes.NONE,
            null,
            IosDeviceScreenScratchesTypes.NO_SCRATCH,
            ScreenAlignmentTypes.NORMAL
        ),
        comments = mutableListOf(),
        feedOffset = 0,
        feedLimit = 5,
        isLoadingActivityFeeds = false,
        images = mapOf(),
        imeiHistory = listOf(),
        contractImages = mapOf(),
        showShippingDetailsModal = false,
        shippingDetailsTrackingNumber = "",
        shippingDetailsNotes = "",
        loadingShippingDetails = false,
        downloadingPhotos = listOf(),
        photosViewable = null,
        photoView = null,
        lastShippingDetails = null,
        imagesToDownload = mapOf(),
        showDownloadDialog = false,
        showCancelModal = false,
        showSoldElseWhereModal = false,
        tradeInPhotos = emptyList(),
        snapPhotosEnabled = true,
        showPhotoOptions = false,
        snappedPhotos = emptyList(),
        foundCamerasReady = false,
        cameraOpened = false,
        showPhotoCamera = false,
        previewCamera = null,
        cameraPreviewError = false,
        previewCameraReady = false,
        currentCamera = 0,
        availableCameras = PlatformCamera.shared.availableCameras(),
        refreshingFeed = false,
        showPhotos = false,
        lastActivityFeedId = "",
        photosUploading = 0,
        transaction = null,
        tradeInSettings = null,
        showGradeOverrideForm = false,
        useGpsForIos = false,
        isTablet = false,
        tradeinTabletManualTests = emptyList(),
        partsVerificationAvailableKeys = 0
    )
) {
    // Everything the trade-in summary screen displays; the property order defines componentN and copy.
    data class State(
        val store: Store,
        val user: User,
        val buybackUuid: String,
        val organization: Organization,
        val featureType: CheckinFeatureTypes,
        val buyback: BuyBack,
        val customer: Customer,
        val qrCode: ImageBitmap?,
        val showSummaryPopup: Boolean,
        val openedPopupSection: PopupSections?,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        val test: DeviceTest?,
        val cosmeticTest: IosDeviceCosmeticTestsInfo,
        val comments: List<BuyBackActivityFeed>,
        val feedOffset: Int,
        val feedLimit: Int,
        val isLoadingActivityFeeds: Boolean,
        val images: Map<String, ImageBitmap>,
        val imeiHistory: List<ImeiHistory>,
        val contractImages: Map<String, Map<String, ImageBitmap>>,
        val showShippingDetailsModal: Boolean,
        val shippingDetailsTrackingNumber: String,
        val shippingDetailsNotes: String,
        val loadingShippingDetails: Boolean,
        val downloadingPhotos: List<String>,
        val photoView: String?,
        val photosViewable: List<Pair<String, ImageBitmap>>?,
        val lastShippingDetails: BuyBackActivityFeedItem.ShippingDetails?,
        val imagesToDownload: Map<String, ImageBitmap>,
        val showDownloadDialog: Boolean,
        val showCancelModal: Boolean,
        val showSoldElseWhereModal: Boolean,
        val tradeInPhotos: List<TradeInFileData>,
        val snapPhotosEnabled: Boolean,
        val showPhotoOptions: Boolean,
        val currentCamera: Int,
        var availableCameras: List<String>,
        val showPhotoCamera: Boolean,
        val snappedPhotos: List<LocalDeviceCheckInFile>,
        val foundCamerasReady: Boolean,
        val cameraOpened: Boolean,
        val previewCamera: ImageBitmap?,
        val cameraPreviewError: Boolean,
        val previewCameraReady: Boolean,
        val refreshingFeed: Boolean,
        val showPhotos: Boolean,
        val lastActivityFeedId: String,
        val photosUploading: Int,
        val transaction: TradeinPaymentTransaction?,
        val tradeInSettings: TradeInSettings?,
        val showGradeOverrideForm: Boolean,
        val useGpsForIos: Boolean = false,
        val isTablet: Boolean,
        val tradeinTabletManualTests: List<TradeinTabletManualTest>,
        val partsVerificationAvailableKeys: Int
    )
}
