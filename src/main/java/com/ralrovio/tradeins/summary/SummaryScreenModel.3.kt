/*
 * Holds the state and event types for a trade-in summary screen built on Voyager's
 * StateScreenModel, whose state flow carries one State snapshot at a time. State gathers the
 * buyback with its customer, store, user and organization, along with diagnostic and cosmetic test
 * results and the activity feed with its offset and limit. It also holds photo and camera status,
 * shipping details, payment and settings data, and flags for the modals and popups the screen can
 * show. Events holds one-off messages kept apart from state: a notification with a title, message
 * and type, and a request to edit a customer by id.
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
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.tradeins.test.PopupSections

/**
 * Declares no members beyond its nested types, so the state holder and its typing to State come
 * entirely from the StateScreenModel base.
 */
class SummaryScreenModel : StateScreenModel<SummaryScreenModel.State>() {

    /**
     * As a data class, State gets copy for deriving a new snapshot and equals over every
     * constructor parameter. Because all parameters are private, their values can be read only
     * inside State. copy is shallow, so images, imagesToDownload and availableCameras are the same
     * mutable instances in the old and new snapshot, and changing them in place affects both.
     * availableCameras is also a var, so it can be reassigned without making a new snapshot.
     */
    data class State(
        private val store: Store,
        private val user: User,
        private val buybackUuid: String,
        private val organization: Organization,
        private val featureType: CheckinFeatureTypes,
        private val buyback: BuyBack,
        private val customer: Customer,
        private val qrCode: ImageBitmap?,
        private val showSummaryPopup: Boolean,
        private val openedPopupSection: PopupSections?,
        private val externalDiagnosticTests: DeviceExternalDiagnosticsInfo?,
        private val test: DeviceTest?,
        private val cosmeticTest: IosDeviceCosmeticTestsInfo,
        private val comments: List<BuyBackActivityFeed>,
        private val feedOffset: Int,
        private val feedLimit: Int,
        private val isLoadingActivityFeeds: Boolean,
        private val images: MutableMap<String, ImageBitmap>,
        private val imeiHistory: List<ImeiHistory>,
        private val contractImages: Map<String, Map<String, ImageBitmap>>,
        private val showShippingDetailsModal: Boolean,
        private val shippingDetailsTrackingNumber: String,
        private val shippingDetailsNotes: String,
        private val loadingShippingDetails: Boolean,
        private val downloadingPhotos: List<String>,
        private val photoView: String?,
        private val photosViewable: List<Pair<String, ImageBitmap>>?,
        private val lastShippingDetails: BuyBackActivityFeedItem.ShippingDetails?,
        private val imagesToDownload: MutableMap<String, ImageBitmap>,
        private val showDownloadDialog: Boolean,
        private val showCancelModal: Boolean,
        private val showSoldElseWhereModal: Boolean,
        private val tradeInPhotos: List<TradeInFileData>,
        private val snapPhotosEnabled: Boolean,
        private val showPhotoOptions: Boolean,
        private val currentCamera: Int,
        private var availableCameras: MutableList<String>,
        private val showPhotoCamera: Boolean,
        private val snappedPhotos: List<LocalDeviceCheckInFile>,
        private val foundCamerasReady: Boolean,
        private val cameraOpened: Boolean,
        private val previewCamera: ImageBitmap?,
        private val cameraPreviewError: Boolean,
        private val previewCameraReady: Boolean,
        private val refreshingFeed: Boolean,
        private val showPhotos: Boolean,
        private val lastActivityFeedId: String,
        private val photosUploading: Int,
        private val transaction: TradeinPaymentTransaction?,
        private val tradeInSettings: TradeInSettings?,
        private val showGradeOverrideForm: Boolean,
        private val useGpsForIos: Boolean,
        private val isTablet: Boolean,
        private val tradeinTabletManualTests: List<TradeinTabletManualTest>,
        private val partsVerificationAvailableKeys: Int,
    )

    /**
     * Being sealed, Events lets a when expression over its subclasses be exhaustive without an
     * else branch.
     */
    sealed class Events {

        // type defaults to NotificationType.SUCCESS, so any other kind of notification must pass
        // its type explicitly.
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS,
        ) : Events()

        // Carries only the customer's numeric id, not the Customer object that State holds.
        data class OnEditCustomer(val customerId: Int) : Events()
    }
}
