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
import com.ralrovio.checkin.model.TableButtonAdd
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.iosdevicetester.CameraDevice
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.tradeins.test.PopupSections
import kotlin.Pair
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.datetime.Clock

/**
 * Screen model for one trade-in summary. Construction throws IllegalArgumentException when no
 * shipping station socket path is stored, because the socketPath initializer runs as part of the
 * constructor.
 */
class SummaryScreenModel(
    initialState: State,
    private val tradeInsRepository: TradeInsRepository,
    private val checkinsRepository: CheckInRepository,
    private val customerRepository: CustomerRepository,
    private val utilRepository: UtilRepository,
    private val deviceDataRepository: DeviceDataRepository,
) : StateScreenModel<SummaryScreenModel.State>(initialState) {
    /**
     * With no replay and no buffer, emit suspends until every current collector takes the event.
     * An event emitted while nothing collects is dropped.
     */
    private val eventsMutableFlow = MutableSharedFlow<Events>()
    /**
     * Read-only view of the events, so emitting stays with eventsMutableFlow.
     */
    private val eventsFlow: SharedFlow<Events> = eventsMutableFlow.asSharedFlow()
    /**
     * A coroutine Mutex is not reentrant. A coroutine that already holds it and locks it again
     * suspends forever.
     */
    private val activityFeedMutex = Mutex()
    private var camerasInfo: List<CameraDevice>? = null
    private val cameraJobs = mutableListOf<Job>()

    // Shipping station socket; the screen cannot work without it
    private val socketPath: String = SharedData.storage.retrieve(
        SharedData.sharedDataKeyProvider.shippingStationSocketPath()
    )
        ?: throw IllegalArgumentException("Cannot proceed no socket path found")
    /**
     * The second argument is not the list position (0, 1, 4), so reordering this list leaves each
     * option's number unchanged.
     */
    private val printOptions = listOf(
        TableButtonAdd("TEXT", 0, MR.strings.print_label_text),
        TableButtonAdd("REPORT", 1, MR.strings.print_full_report),
        TableButtonAdd("PRINT HISTORY", 4, MR.strings.print_history),
    )

    /**
     * Defaults that depend on other fields are evaluated only when a State is built without them.
     * copy() passes the current values, so the placeholder buyback keeps its first createdAt
     * instead of taking a new time. The feed starts at offset 0 with pages of 20 entries.
     */
    data class State(
        val store: Store,
        val user: User,
        val buybackUuid: String,
        val organization: Organization,
        val featureType: CheckinFeatureTypes,
        // Placeholder trade-in until the real one is loaded
        val buyback: BuyBack = BuyBack(
            id = -1,
            uuid = buybackUuid,
            storeId = store.id,
            createdAt = Clock.System.now(),
        ),
        val customer: Customer = Customer(0, 0, "", "1", ""),
        val qrCode: ImageBitmap? = null,
        val showSummaryPopup: Boolean = false,
        val openedPopupSection: PopupSections? = null,
        val externalDiagnosticTests: DeviceExternalDiagnosticsInfo? = null,
        val test: DeviceTest? = null,
        val cosmeticTest: IosDeviceCosmeticTestsInfo = IosDeviceCosmeticTestsInfo(),
        val comments: List<BuyBackActivityFeed> = emptyList(),
        val feedOffset: Int = 0,
        val feedLimit: Int = 20,
        val isLoadingActivityFeeds: Boolean = false,
        val images: Map<String, ImageBitmap> = emptyMap(),
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val contractImages: Map<String, Map<String, ImageBitmap>> = emptyMap(),
        val showShippingDetailsModal: Boolean = false,
        val shippingDetailsTrackingNumber: String = "",
        val shippingDetailsNotes: String = "",
        val loadingShippingDetails: Boolean = false,
        val downloadingPhotos: List<String> = emptyList(),
        val photoView: String? = null,
        val photosViewable: List<Pair<String, ImageBitmap>>? = emptyList(),
        val lastShippingDetails: BuyBackActivityFeedItem.ShippingDetails? = null,
        val imagesToDownload: Map<String, ImageBitmap> = emptyMap(),
        val showDownloadDialog: Boolean = false,
        val showCancelModal: Boolean = false,
        val showSoldElseWhereModal: Boolean = false,
        val tradeInPhotos: List<TradeInFileData> = emptyList(),
        val snapPhotosEnabled: Boolean = true,
        val showPhotoOptions: Boolean = false,
        val currentCamera: Int = 0,
        var availableCameras: List<String> = emptyList(),
        val showPhotoCamera: Boolean = false,
        val snappedPhotos: List<LocalDeviceCheckInFile> = emptyList(),
        val foundCamerasReady: Boolean = false,
        val cameraOpened: Boolean = false,
        val previewCamera: ImageBitmap? = null,
        val cameraPreviewError: Boolean = false,
        val previewCameraReady: Boolean = false,
        val refreshingFeed: Boolean = false,
        val showPhotos: Boolean = false,
        val lastActivityFeedId: String = "",
        val photosUploading: Int = 0,
        val transaction: TradeinPaymentTransaction? = null,
        val tradeInSettings: TradeInSettings? = null,
        val showGradeOverrideForm: Boolean = false,
        val useGpsForIos: Boolean = false,
        val isTablet: Boolean = false,
        val tradeinTabletManualTests: List<TradeinTabletManualTest> = emptyList(),
        val partsVerificationAvailableKeys: Int = 0,
    )
}
