/*
 * Drives the summary screen for one trade-in (buyback). On creation it loads the trade-in, then
 * loads its customer, device test, payment transaction and activity feed in parallel, and adds
 * settings, diagnostics, cosmetic results and IMEI history, all into one immutable State held by a
 * Voyager StateScreenModel. User actions such as status changes, comments with photos,
 * cancellation, sold-elsewhere, shipping details, payment status and grade override call
 * TradeInsRepository. Most of them add an activity-feed entry, reset feedOffset to 0, refetch the
 * feed and reload the trade-in. One-off messages reach the UI through eventsFlow, a shared flow
 * with no replay. Printing, camera capture, photo viewing and file downloads read and write the
 * same State, and camera coroutines are tracked in a job list.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.core.Country
import com.adcentral.client.model.core.Customer
import com.adcentral.client.model.core.Organization
import com.adcentral.client.model.core.Store
import com.adcentral.client.model.core.User
import com.adcentral.client.model.device.DeviceBasicInfo
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.device.DeviceTypes
import com.adcentral.client.model.tradein.TradeinGradingModes
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinSignatureTypes
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBack
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.client.model.tradeins.TradeInSettings
import com.adcentral.client.model.tradeins.TradeinPaymentTransaction
import com.adcentral.client.model.tradeins.TradeinTabletManualTest
import com.adcentral.client.model.tradeins.getColor
import com.adcentral.localization.MR
import com.ralrovio.camera.Camera
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.formatBasic
import com.ralrovio.checkin.base.formatDayMonthYear
import com.ralrovio.checkin.base.uiControls.generateQRCode
import com.ralrovio.checkin.base.util.Resources
import com.ralrovio.checkin.device.test.toDataRepository
import com.ralrovio.checkin.device.test.toIOSDataRepository
import com.ralrovio.checkin.device.toAndroidDataRepository
import com.ralrovio.checkin.device.toDataRepository
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.model.PrintBuyBackVoucherModel
import com.ralrovio.checkin.model.PrintBuybackModel
import com.ralrovio.checkin.model.PrintInfoModel
import com.ralrovio.checkin.model.PrinterPaperSize
import com.ralrovio.checkin.model.PrinterType
import com.ralrovio.checkin.model.TableButtonAdd
import com.ralrovio.checkin.model.VoucherPartner
import com.ralrovio.checkin.model.getFileName
import com.ralrovio.checkin.model.tradeins.getAndroidTestStatus
import com.ralrovio.checkin.model.tradeins.getTestStatus
import com.ralrovio.checkin.repository.checkIn.CheckInRepository
import com.ralrovio.checkin.repository.customer.CustomerRepository
import com.ralrovio.checkin.repository.device.DeviceDataRepository
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.repository.util.UtilRepository
import com.ralrovio.checkin.server.model.customer.CustomerResult
import com.ralrovio.checkin.server.model.device.FileStatus
import com.ralrovio.checkin.server.model.device.LocalDeviceCheckInFile
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import com.ralrovio.coroutines.launchIO
import com.ralrovio.downloader.FileDownloader
import com.ralrovio.gsm.client.ImeiHistory
import com.ralrovio.iosdevicetester.CameraDevice
import com.ralrovio.iosdevicetester.DeviceExternalDiagnosticsInfo
import com.ralrovio.iosdevicetester.IosDeviceCosmeticTestsInfo
import com.ralrovio.pdf.Pdf
import com.ralrovio.printers.Printers
import com.ralrovio.tradeins.test.PopupSections
import java.text.SimpleDateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.datetime.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toInstant
import kotlinx.datetime.toJavaInstant
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.decodeFromJsonElement
import org.jetbrains.skia.Image

/**
 * The constructor values store, user, buybackUuid, organization and featureType seed the initial
 * State and are later read back from it. The repositories serve the methods below.
 * tradeInsRepository and checkinsRepository are internal, so module-level helpers that receive
 * this model can call them too.
 */
class SummaryScreenModel(
    store: Store,
    user: User,
    buybackUuid: String,
    organization: Organization,
    featureType: CheckinFeatureTypes,
    internal val tradeInsRepository: TradeInsRepository,
    internal val checkinsRepository: CheckInRepository,
    private val customerRepository: CustomerRepository,
    private val utilRepository: UtilRepository,
    private val deviceDataRepository: DeviceDataRepository
) : StateScreenModel<SummaryScreenModel.State>(
    State(
        store = store,
        user = user,
        buybackUuid = buybackUuid,
        organization = organization,
        featureType = featureType
    )
) {

    /**
     * Created with no replay and no buffer. emit suspends until every current collector has taken
     * the value, and a value emitted while nobody collects is dropped. That is why every emit here
     * runs inside a coroutine.
     */
    internal val eventsMutableFlow = MutableSharedFlow<Events>()
    /**
     * The read-only view the screen collects for notifications and edit requests.
     */
    val eventsFlow = eventsMutableFlow.asSharedFlow()
    /**
     * Serialises activity-feed fetches. onFetchActivityFeeds uses tryLock and skips when a fetch
     * is already running. The comment and shipping paths wait with withLock, so their refetch
     * starts only after a fetch in progress has finished.
     */
    internal val activityFeedMutex = Mutex()
    /**
     * Set by onOpenPhotoCapture to the cameras from Camera.listCameras, sorted by
     * CameraDeviceNameComparator. It stays null until then, and also when the listing returns
     * null.
     */
    internal var camerasInfo: List<CameraDevice>? = null
    /**
     * Holds the jobs that open the camera and stream its preview. stopCameraJobs cancels each
     * recorded job, and cancelling a job that has already finished has no effect.
     */
    private val cameraJobs = mutableListOf<Job>()
    /**
     * Output location handed to Camera.startPreview for preview frames. It sits under the temp
     * resource directory.
     */
    internal val socketPath = Resources.temp + "/preview"
    // Voyager's mutableState is protected: the helper functions beside this class update it through this.
    internal val updatableState get() = mutableState

    /**
     * The three print actions in a fixed order: device label, bill of sale, customer receipt. Each
     * action object receives this model. The receipt title is a literal string, while the other
     * two titles are localized resources.
     */
    val printOptions: List<TableButtonAdd> = buildList {
        add(
            TableButtonAdd(
                MR.strings.device_label.localized(), PrintLabelAction(this@SummaryScreenModel),
                iconPath = "icons/label-dense.svg",
                iconHoverPath = "icons/label-dense-hover.svg"
            )
        )
        add(
            TableButtonAdd(
                MR.strings.bill_of_sale.localized(), PrintPdfAction(this@SummaryScreenModel),
                iconPath = "icons/file.svg",
                iconHoverPath = "icons/file-hover.svg"
            )
        )
        add(
            TableButtonAdd(
                "Customer Receipt", PrintReceiptAction(this@SummaryScreenModel),
                iconPath = "icons/la_receipt.svg",
                iconHoverPath = "icons/la_receipt_hover.svg"
            )
        )
    }

    /**
     * Checked before any loading starts, so the first State the UI sees already carries isECOFlow
     * for ECO_MODE organizations. Every other grading mode leaves the default false.
     */
    init {
        if (organization.tradeinGradingMode == TradeinGradingModes.ECO_MODE) {
            mutableState.update {
                it.copy(
                    isECOFlow = true
                )
            }
        }

        // The whole initial load runs in this one coroutine on launchDefault's dispatcher. The
        // child loads launched below are its children, so cancelling the screen model's scope
        // stops them as well.
        screenModelScope.launchDefault {
            // The events have no replay: the load waits for the screen to collect them, so that a
            // failed load is shown.
            eventsMutableFlow.subscriptionCount.first { it > 0 }
            val buyback =
                tradeInsRepository.getBuyBack(buybackUuid)

            // A null trade-in ends the load here. No customer, test, transaction, feed or settings
            // are fetched, and State keeps its placeholder buyback with id -1.
            if (buyback == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.failed_load_tradein.localized(),
                        NotificationType.ERROR
                    )
                )
                return@launchDefault
            }

            // These four loads run concurrently, each receiving this model and the fetched
            // buyback. They continue while settings and diagnostics are fetched below, and the
            // order in which they finish is not fixed.
            launch { loadCustomer(this@SummaryScreenModel, buyback) }
            launch { loadTest(organization, this@SummaryScreenModel, buyback) }

            launch { loadTradeinTransaction(this@SummaryScreenModel, buyback) }
            launch { loadActivityFeed(this@SummaryScreenModel, buyback) }

            // Settings are looked up by organization id and the store's country code, with "US"
            // used when the store has no country.
            val tradeinSettings = tradeInsRepository.getTradeInSettings(
                organization.id,
                state.value.store.country?.code ?: "US"
            )

            // One update sets the QR code generated from buybackUuid, the loaded trade-in,
            // diagnostics, cosmetic results, settings and tablet manual tests. It reads
            // state.value.test, which loadTest may or may not have filled yet. When no Android or
            // iOS test is present, the when yields null and the earlier externalDiagnosticTests
            // are kept. imeiHistory is decoded from the buyback's JSON element and becomes an
            // empty list when that element is null.
            mutableState.update {
                it.copy(
                    qrCode = generateQRCode(buybackUuid),
                    buyback = buyback,
                    // Capabilities of an already loaded device test are merged into the fetched diagnostics
                    externalDiagnosticTests = tradeInsRepository.getExternalDiagnosticTestInfo(
                        buyback = buyback
                    )?.let { external ->
                        when (val test = state.value.test) {
                            is DeviceTest.Android -> test
                                .takeIf {
                                    // A test with a blank uuid counts as not loaded, so its
                                    // capabilities are not merged and the fetched diagnostics are
                                    // used as they are.
                                    it.uuid.isNotBlank()
                                }?.deviceCapabilitiesInfo?.let { capabilities ->
                                    (external as? DeviceExternalDiagnosticsInfo.Android)
                                        ?.setCapabilities(capabilities.toAndroidDataRepository())
                                } ?: external

                            is DeviceTest.IOS -> test
                                .takeIf {
                                    // The iOS case follows the same rule. If the fetched
                                    // diagnostics are Android-typed while the test is iOS, the
                                    // safe cast yields null, setCapabilities is skipped and ?:
                                    // external keeps the fetched value unchanged. A test without
                                    // capabilities info gives the same result.
                                    it.uuid.isNotBlank()
                                }?.deviceCapabilitiesInfo?.let { capabilities ->
                                    (external as? DeviceExternalDiagnosticsInfo.IOS)
                                        ?.setCapabilities(capabilities.toIOSDataRepository())
                                } ?: external

                            else -> null
                        }
                    } ?: state.value.externalDiagnosticTests,
                    cosmeticTest = tradeInsRepository.getCosmeticTestInfo(
                        buyback = buyback
                    ) ?: state.value.cosmeticTest,
                    imeiHistory = buyback.imeiHistory?.let { json ->
                        Json.decodeFromJsonElement<List<ImeiHistory>>(json)
                    } ?: emptyList(),
                    tradeInSettings = tradeinSettings,
                    tradeinTabletManualTests = buyback.tableManualTests
                )
            }
        }
    }

    /**
     * Holds the whole screen state. Every change goes through copy inside mutableState.update, so
     * the UI receives a new instance each time. The defaults describe the screen before loading: a
     * placeholder trade-in with id -1, a placeholder customer, no test, feed paging at offset 0
     * with 20 entries per page, no photos, and every modal closed.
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
        val cosmeticTest: IosDeviceCosmeticTestsInfo = IosDeviceCosmeticTestsInfo(null, null, null, null),
        val comments: List<BuyBackActivityFeed> = emptyList(),
        val feedOffset: Int = 0,
        val feedLimit: Int = 20,
        val isLoadingActivityFeeds: Boolean = false,
        val images: Map<String, ImageBitmap?> = emptyMap(),
        val imeiHistory: List<ImeiHistory> = emptyList(),
        val contractImages: Map<String, Map<String, ImageBitmap?>> = emptyMap(),
        val showShippingDetailsModal: Boolean = false,
        val shippingDetailsTrackingNumber: String = "",
        val shippingDetailsNotes: String = "",
        val loadingShippingDetails: Boolean = false,
        val downloadingPhotos: List<String> = emptyList(),
        val photoView: String? = null,
        val photosViewable: List<Pair<String, ImageBitmap>>? = emptyList(),
        val lastShippingDetails: BuyBackActivityFeedItem.ShippingDetails? = null,
        val imagesToDownload: Map<String, ImageBitmap?> = emptyMap(),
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
        val isECOFlow: Boolean = false,
        val showNoInternet: Boolean = false,
    )

    /**
     * One-off messages to the UI, delivered through eventsFlow. Notification carries an
     * already-localized title and message, with SUCCESS as the default type. OnEditCustomer passes
     * a customer id to the screen.
     */
    sealed class Events {

        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS,
        ) : Events()

        data class OnEditCustomer(val customerId: Int) : Events()
    }

    /**
     * Pairs a pending upload's file data with its decoded bitmap. onRemovePhoto matches entries by
     * the bitmap, and uploadSnapPhotos compares file content bytes to skip a photo that is already
     * pending.
     */
    data class TradeInFileData(val fileData: FileData, val image: ImageBitmap)

    /**
     * Both steps run in sequence inside one launchDefault coroutine. If the refreshed customerId
     * is 0 or less, getCustomer returns at once and the customer already in State stays.
     */
    fun onFetchBuyBackCustomer() {
        // The trade-in is reloaded first, so a customer changed on it is the one fetched.
        screenModelScope.launchDefault { loadBuyBack(); getCustomer(state.value.buyback.customerId) }
    }

    /**
     * Every call sets showSummaryPopup to true, while the section toggles. Example: with section X
     * open, selecting X or passing null closes it, and selecting Y switches to Y. With nothing
     * open, selecting X opens X.
     */
    fun onSummaryPopup(selection: PopupSections?) {
        mutableState.update {
            it.copy(
                showSummaryPopup = true,
                openedPopupSection = if (it.openedPopupSection == selection || selection == null) null else selection,
            )
        }
    }

    /**
     * Hides the popup and also clears the open section, so the next opening starts with no section
     * expanded.
     */
    fun onCloseSummaryPopup() {
        mutableState.update { it.copy(showSummaryPopup = false, openedPopupSection = null) }
    }

    /**
     * Ids of 0 or less are ignored, so no request is made while the trade-in has no customer set.
     * On Success the fetched customer replaces the one in State. On Error a notification is
     * emitted only when the error carries a message.
     */
    internal suspend fun getCustomer(customerId: Int) {
        if (customerId <= 0) return

        when (val result = customerRepository.get(customerId)) {
            is CustomerResult.Success -> mutableState.update { it.copy(customer = result.customer) }
            is CustomerResult.Error -> if (result.message != null) eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), result.message ?: "", NotificationType.ERROR))
        }
    }

    /**
     * Emits from a coroutine because emit suspends. The id is read at that moment, so before the
     * customer has loaded it is the placeholder customer's id.
     */
    fun onEditCustomer() {
        screenModelScope.launchDefault { eventsMutableFlow.emit(Events.OnEditCustomer(state.value.customer.id)) }
    }

    /**
     * Fetches the test by store, test and trade-in ids, and a TABLET device type sets isTablet
     * first. An iOS test also gets partsVerificationAvailableKeys, computed from its
     * parts-verification and capability info. An Android test stores only the test. A Manual test
     * changes nothing beyond the tablet flag, and null emits a failed-load notification.
     */
    internal suspend fun getTest(storeId: Int, testId: Int, tradeInId: Int) {
        val testResult = tradeInsRepository.getTradeInTest(storeId, testId, tradeInId)

        // Tablets are flagged before the test itself is stored
        if (testResult?.deviceType == DeviceTypes.TABLET) {
            mutableState.update { it.copy(isTablet = true) }
        }

        when (testResult) {
            is DeviceTest.IOS -> {
                val partsVerificationAvailableKeys = deviceDataRepository.partsVerificationAvailableKeys(
                    testResult.devicePartsVerificationInfo.toIOSDataRepository(),
                    testResult.deviceCapabilitiesInfo.toIOSDataRepository()
                )

                mutableState.update {
                    it.copy(
                        test = testResult,
                        partsVerificationAvailableKeys = partsVerificationAvailableKeys,
                    )
                }
            }
            is DeviceTest.Android -> {
                mutableState.update {
                    it.copy(
                        test = testResult,
                    )
                }
            }
            is DeviceTest.Manual -> {}
            null -> eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_load_test.localized(), NotificationType.ERROR))
        }
    }

    /**
     * Fetches one page of the feed at the current feedOffset and feedLimit. A null response sets
     * showNoInternet. An empty page changes nothing, so showNoInternet keeps its previous value.
     * Callers reset feedOffset to 0 beforehand when they want to reload from the top.
     */
    internal suspend fun getActivityFeedData(buybackId: Int) {
        val feedDataResponse =
            tradeInsRepository.getBuyBackActivityFeeds(buybackId, state.value.feedOffset, state.value.feedLimit)
        if (feedDataResponse == null) {
            mutableState.update {
                it.copy(
                    showNoInternet = true
                )
            }
        } else if (feedDataResponse.isNotEmpty()) {
            // For every non-empty page, image loading and shipping-detail extraction run before
            // the new-id check. They therefore run even for a page whose entries are all known and
            // which leaves comments unchanged.
            getActivityFeedImages(feedDataResponse)
            setLastShippingDetail(feedDataResponse)

            // Only update the state when the page holds at least one feed not yet shown
            val activityFeedIds = state.value.comments.map { it.id }
            // Example: comments hold ids a and b, and the page returns b and c. Because c is new,
            // the filtered page is used, and feedOffset grows by 2. That count includes the known
            // b and any Photo entries dropped for having no images.
            if (feedDataResponse.any { it.id !in activityFeedIds }) {
                mutableState.update {
                    it.copy(
                        // Photo entries without images are left out
                        comments = if (state.value.feedOffset == 0) {
                            feedDataResponse.filter { feed ->
                                val feedData = feed.feedData
                                if (feedData is BuyBackActivityFeedItem.Photo) feedData.images.isNotEmpty() else true
                            }
                        } else {
                            // Pages after the first are added after the comments already shown. At
                            // offset 0 the page replaces the whole list instead.
                            state.value.comments + feedDataResponse.filter { feed ->
                                val feedData = feed.feedData
                                if (feedData is BuyBackActivityFeedItem.Photo) feedData.images.isNotEmpty() else true
                            }
                        },
                        feedOffset = state.value.feedOffset + feedDataResponse.size,
                        showNoInternet = false
                    )
                }
            }
        }
    }

    /**
     * Image loading gets its own coroutine, so getActivityFeedData does not wait for images.
     * fetchActivityFeedImages receives this model to store the results.
     */
    private fun getActivityFeedImages(activityFeeds: List<BuyBackActivityFeed>) {
        screenModelScope.launchDefault {
            fetchActivityFeedImages(activityFeeds, this@SummaryScreenModel)
        }
    }

    /**
     * Decodes the bytes with Skia's Image.makeFromEncoded and stores the bitmap under the image
     * id. The update reads it.images, so concurrent fetches for different ids each keep the
     * others' entries. A later fetch for the same id replaces its entry.
     */
    internal suspend fun fetchImage(image: BuyBackImageFile) {
        val imageBytes = tradeInsRepository.getBuybackImage(image.id)
        if (imageBytes != null) {
            val img = Image.makeFromEncoded(imageBytes).toComposeImageBitmap()

            mutableState.update {
                it.copy(
                    images = it.images + (image.id to img)
                )
            }
        } else {
            // Record the failed download so the image is not treated as pending
            mutableState.update {
                it.copy(
                    images = it.images + (image.id to null)
                )
            }
        }
    }

    /**
     * Loads the next page from the current feedOffset. While the lock is held, refreshFeedState
     * runs beside the fetch: it sets the loading flag and then waits for this same lock. Because
     * unlock sits in finally, the flag clears once the fetch ends, even when the fetch throws.
     */
    fun onFetchActivityFeeds() {
        screenModelScope.launchDefault {
            // Skip when a fetch is already running
            if (activityFeedMutex.tryLock()) {
                try {
                    launch {
                        refreshFeedState()
                    }
                    getActivityFeedData(state.value.buyback.id)
                } finally {
                    activityFeedMutex.unlock()
                }
            }
        }
    }

    // The feed shows as loading until the fetch holding the feed lock lets it go.
    private suspend fun refreshFeedState() {
        mutableState.update { it.copy(isLoadingActivityFeeds = true) }
        // withLock suspends until the fetch unlocks, then briefly takes the lock itself only to
        // clear the loading flag.
        activityFeedMutex.withLock { mutableState.update { it.copy(isLoadingActivityFeeds = false) } }
    }

    /**
     * Runs pollImagesLastFeed in a separate coroutine with the expected image count and the feed
     * entry id, passing this model so it can update State.
     */
    private fun getImagesLastFeed(
        activityFeedId: String,
        totalImages: Int
    ) {
        screenModelScope.launchDefault {
            pollImagesLastFeed(this@SummaryScreenModel, totalImages, activityFeedId)
        }
    }

    // Adds the comment to the buyback's activity feed. Pending trade-in photos are attached
    // to a new photo entry and uploaded; the feed is reloaded afterwards.
    fun createBuybackActivity(comment: String) {
        // There are two branches. With pending photos, a Photo entry is created and each photo is
        // uploaded to it. Without photos, a plain Comment entry is created. Both branches end with
        // a feed refetch under activityFeedMutex.
        launchDefault(screenModelScope) {
            if (state.value.tradeInPhotos.isNotEmpty()) {
                val photos = state.value.tradeInPhotos
                // The pending photos are copied into photos and cleared from State before any
                // network call, so the UI stops showing them at once. The local copy is what gets
                // uploaded.
                mutableState.update {
                    it.copy(tradeInPhotos = emptyList())
                }
                // The Photo item is created with an empty image list. The images are attached
                // afterwards by createBuybackImageUpload, using the feed id returned here.
                val activityFeedId = tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = state.value.buyback.id,
                    item = BuyBackActivityFeedItem.Photo(
                        "",
                        comment,
                        emptyList(),
                        state.value.buyback.storeId,
                    ),
                    userId = state.value.user.id,
                    storeId = state.value.buyback.storeId,
                )?.id

                // The new entry is looked up again by its id. A missing id or a null lookup both
                // lead to the failure notification and an early return, and no photo is uploaded.
                val lastFeedItem = if (activityFeedId != null) {
                    tradeInsRepository.getBuyBackActivityFeedByPhotoId(activityFeedId)
                } else {
                    null
                }

                if (activityFeedId != null && lastFeedItem != null) {
                    // Photos upload one at a time, each as type FRONT. A failed upload emits its
                    // own notification, but the loop continues. Example: three photos with one
                    // failure give two uploads and one notification.
                    photos.forEach { photo ->
                        val imageUpload =
                            tradeInsRepository.createBuybackImageUpload(
                                feedId = activityFeedId,
                                type = BuybackImageType.FRONT,
                                file = photo.fileData,
                                storeId = state.value.buyback.storeId,
                            )
                        if (imageUpload == null) {
                            eventsMutableFlow.emit(
                                Events.Notification(
                                    title = MR.strings.unexpected_error.localized(),
                                    message = "Failed to upload image",
                                    NotificationType.ERROR,
                                ),
                            )
                        }
                    }
                } else {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = MR.strings.failed_create_activity_feed.localized(),
                            NotificationType.ERROR,
                        ),
                    )
                    return@launchDefault
                }
                // Comments, offset and loaded images are cleared so the refetch below rebuilds the
                // feed from the first page, including the new Photo entry. photosUploading is
                // reset as well.
                mutableState.update {
                    it.copy(
                        comments = emptyList(),
                        feedOffset = 0,
                        images = emptyMap(),
                        photosUploading = 0,
                    )
                }
                // Waits for any fetch already running, so that a page fetched with the old offset
                // cannot be added after this reset.
                activityFeedMutex.withLock {
                    getActivityFeedData(state.value.buyback.id)
                }
            } else {
                // The comment-only branch sends the text as a Comment item, using the trade-in's
                // storeId both inside the item and for the request.
                val activityFeedId = tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = state.value.buyback.id,
                    item = BuyBackActivityFeedItem.Comment(
                        comment = comment,
                        storeId = state.value.buyback.storeId,
                    ),
                    userId = state.value.user.id,
                    storeId = state.value.buyback.storeId,
                )?.id
                if (activityFeedId == null) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            title = MR.strings.unexpected_error.localized(),
                            message = "Error creating a Trade-In activity feed",
                            NotificationType.ERROR,
                        ),
                    )
                    return@launchDefault
                }
                // Here the offset is reset inside the lock, so a running fetch cannot move it
                // between the reset and the refetch. Comments and images are not cleared; the
                // first page simply replaces the comments list.
                activityFeedMutex.withLock {
                    mutableState.update {
                        it.copy(feedOffset = 0)
                    }
                    getActivityFeedData(state.value.buyback.id)
                }
            }
        }
    }

    /**
     * Adds a ManagerComment entry with positional arguments: buyback id, item, user id, store id.
     * On success the feed is refetched from offset 0 without taking activityFeedMutex.
     */
    fun createBuybackActivityManager(comment: String) {
        screenModelScope.launchDefault {
            val createBuyBackFeed = tradeInsRepository.createBuyBackActivityFeed(
                state.value.buyback.id,
                BuyBackActivityFeedItem.ManagerComment(comment, state.value.buyback.storeId),
                state.value.user.id,
                state.value.buyback.storeId,
            )

            // A null result counts as failure.
            if (createBuyBackFeed == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "Error creating a Trade-In activity feed",
                        NotificationType.ERROR
                    )
                )
            } else {
                mutableState.update { it.copy(feedOffset = 0) }
                getActivityFeedData(state.value.buyback.id)
            }
        }
    }

    /**
     * Moving to SHIPPED outside the BUYBACK_MANAGER feature first opens the shipping details modal
     * instead of changing status. Once that modal is open, the same call goes through, which is
     * how submitShippingDetails reaches the status update. Managers and every other status go
     * straight to the update.
     */
    fun onUpdateStatus(status: TradeinStatusModes) {
        if (status == TradeinStatusModes.SHIPPED && !state.value.showShippingDetailsModal && state.value.featureType != CheckinFeatureTypes.BUYBACK_MANAGER) {
            openShippingDetailsModal()
        } else {
            // Steps run in this order: status update, status-log entry, cancel call for CANCELLED,
            // feed refetch, then a trade-in reload. The result of updateBuyBackStatus is not
            // checked; only the feed-entry result decides the notification here.
            screenModelScope.launchIO {
                tradeInsRepository.updateBuyBackStatus(state.value.buybackUuid, status)
                // The log pairs the old status, read from the trade-in still in State, with the
                // new one. Each status is written as its name and its color converted to Int.
                // Managers get a ManagerStatusLog and everyone else a StatusLog.
                val createBuyBackFeed = tradeInsRepository.createBuyBackActivityFeed(
                    state.value.buyback.id,
                    if (state.value.featureType == CheckinFeatureTypes.BUYBACK_MANAGER) BuyBackActivityFeedItem.ManagerStatusLog(
                        state.value.buyback.status.name,
                        state.value.buyback.status.getColor().toInt(),
                        status.name,
                        status.getColor().toInt(),
                        state.value.buyback.storeId
                    ) else BuyBackActivityFeedItem.StatusLog(
                        state.value.buyback.status.name,
                        state.value.buyback.status.getColor().toInt(),
                        status.name,
                        status.getColor().toInt(),
                        state.value.buyback.storeId
                    ),
                    state.value.user.id,
                    state.value.buyback.storeId,
                )

                if (createBuyBackFeed == null) {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_create_activity_feed.localized(),
                            NotificationType.ERROR
                        )
                    )
                } else {
                    // updateBuyBackCancel runs only after the cancel log entry was created, so a
                    // failed entry also skips the cancel call.
                    if (status == TradeinStatusModes.CANCELLED) {
                        tradeInsRepository.updateBuyBackCancel(state.value.buybackUuid)
                    }
                    mutableState.update { it.copy(feedOffset = 0) }
                    getActivityFeedData(state.value.buyback.id)
                }
                // The trade-in is reloaded even when the feed entry failed, so State picks up the
                // new status. A failed reload emits a failed-update notification.
                val buyback = tradeInsRepository.getBuyBack(state.value.buybackUuid)
                if (buyback != null) {
                    mutableState.update {
                        it.copy(
                            buyback = buyback,
                        )
                    }
                } else {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_update_status.localized(),
                            NotificationType.ERROR
                        )
                    )
                }
            }
        }
    }

    /**
     * Needs a default TICKET printer in the settings that is also found and connected among the
     * attached printers. Each missing step ends with a warning notification. The receipt is built
     * by getPrintData, and any Throwable while printing becomes an error notification.
     */
    fun printReceipt() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            // The run block emits the warning and returns from the coroutine, so printer is
            // non-null below.
            val printer = printers.find { it.type == PrinterType.TICKET && it.default } ?: run {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            val foundPrinters = Printers.lookPrinters()
            val selectedPrinter = foundPrinters.find { it.id == printer.id }
            if (selectedPrinter == null || !selectedPrinter.connected) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            try {
                val printModel = getPrintData()
                Printers.printWithSettings(
                    printModel,
                    printer,
                    true
                )
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }
    }

    /**
     * Applies the same checks as printReceipt, but with the default LABEL printer. The label is
     * then built for the printer's paper size and printed as a PDF.
     */
    fun printLabel() {
        screenModelScope.launchDefault {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.find { it.type == PrinterType.LABEL && it.default } ?: run {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            val foundPrinters = Printers.lookPrinters()
            val selectedPrinter = foundPrinters.find { it.id == printer.id }
            if (selectedPrinter == null || !selectedPrinter.connected) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING
                    )
                )
                return@launchDefault
            }

            try {
                val instant = state.value.buyback.createdAt.toJavaInstant()
                val zonedDateTime = instant.atZone(ZoneId.systemDefault())
                // hh is the 12-hour clock and a adds AM or PM, so a trade-in created at 14:05
                // local time prints its time as 02:05 PM. The system default zone is used.
                val formattedDate = zonedDateTime.format(DateTimeFormatter.ofPattern("MM/dd/yyyy. hh:mm a"))
                val printModel = getPrintModel(formattedDate)
                // printModel.id is the trade-in uuid, so each trade-in gets its own label file
                // name in the temp directory.
                val path = Resources.temp + "/Trade-In-Label-${printModel.id}.pdf"
                // Only the 59, 29 and 19 mm paper sizes build a label here; any other size matches
                // the empty else branch.
                when (printer.paperSize) {
                    PrinterPaperSize.LABEL_59MM -> Pdf.createBuybackLabel59mm(printModel, printer)
                    PrinterPaperSize.LABEL_29MM -> Pdf.createBuybackLabel29mm(printModel, printer)
                    PrinterPaperSize.LABEL_19MM -> Pdf.createBuybackLabel19mm(printModel, printer)
                    else -> {}
                }
                Printers.printPDF(path, printer)
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR
                    )
                )
            }
        }
    }

    /**
     * Builds and prints the trade-in and voucher PDFs for one buyback, reporting problems through
     * eventsMutableFlow.
     */
    // Prints the trade-in PDF on the default PDF printer, if that printer is connected.
    fun printPdf() {
        // Unlike printReceipt and printLabel, this path only checks that the printer is found
        // among attached printers, not its connected flag. Any Throwable while building or
        // printing ends in the printing-error notification.
        launchDefault(screenModelScope) {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            val foundPrinters = Printers.lookPrinters()
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            try {
                val buyback = state.value.buyback
                // The file name carries the trade-in uuid, so reprinting the same trade-in writes
                // to the same path.
                val pdfPath = Resources.temp + "/Trade-In-${buyback.uuid}" + ".pdf"
                // Italian stores get day-month-year dates. Every other country, and a store's
                // country still null, gets formatBasic.
                val formattedDate =
                    if (state.value.store.country?.code != "IT") {
                        formatBasic(buyback.createdAt)
                    } else {
                        formatDayMonthYear(buyback.createdAt)
                    }
                val data = getPrintModel(formattedDate)
                Pdf.createBuybackPDF(pdfPath, data)
                Printers.printPDF(pdfPath, printer, true, true)
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR,
                    ),
                )
            }
        }
    }

    // Prints the trade-in voucher PDF on the default PDF printer, if that printer is connected.
    fun printVoucherPdf() {
        // Uses the same printer checks as printPdf. The voucher data requires a loaded payment
        // transaction with a transactionId. If either is null, the exception raised in
        // getVoucherData is caught below and reported as the printing-error notification.
        launchDefault(screenModelScope) {
            val printers = utilRepository.getPrinterSettings()
            val printer = printers.firstOrNull { it.type == PrinterType.PDF && it.default }
            if (printer == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.printing_cannot_completed.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            val foundPrinters = Printers.lookPrinters()
            val device = foundPrinters.firstOrNull { it.id == printer.id }
            if (device == null) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.make_sure_printer_connected.localized(),
                        NotificationType.WARNING,
                    ),
                )
                return@launchDefault
            }
            try {
                val buyback = state.value.buyback
                val pdfPath = Resources.temp + "/Trade-In-voucher-${buyback.uuid}" + ".pdf"
                val formattedDate =
                    if (state.value.store.country?.code != "IT") {
                        formatBasic(buyback.createdAt)
                    } else {
                        formatDayMonthYear(buyback.createdAt)
                    }
                val data = getVoucherData(formattedDate)
                Pdf.createTradeinVoucherPDF(pdfPath, data)
                Printers.printPDF(pdfPath, printer, true, true)
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        MR.strings.buyback_label_error_printing_trade_in_label.localized(),
                        NotificationType.ERROR,
                    ),
                )
            }
        }
    }

    /**
     * Gathers everything the trade-in PDF and label print, from State plus several repository
     * reads that run one after another. Device info comes from the loaded test. For iOS, each
     * underscore in the enclosure color becomes a space, so a value such as a_b prints as a b. An
     * empty DeviceBasicInfo is used when no Android or iOS test is loaded.
     */
    private suspend fun getPrintModel(formattedDate: String): PrintBuybackModel {
        val buyback = state.value.buyback
        val customer = state.value.customer
        val test = state.value.test
        val store = state.value.store

        val basicInfo = if (test is DeviceTest.Android) {
            test.deviceBasicInfo
        } else if (test is DeviceTest.IOS) {
            test.deviceBasicInfo.copy(
                enclosureColor = test.deviceBasicInfo.enclosureColor?.replace(
                    "_",
                    " "
                )
            )
        } else {
            DeviceBasicInfo()
        }

        // Test results come from getResultStatus as a map of status texts, which is empty when no
        // Android or iOS test is loaded.
        val testResults = getResultStatus()

        val receiptCreationMillis = buyback.createdAt
        val guaranteedPriceUntilMillis = buyback.guaranteedPriceUntil

        // Two forms of the contract signature are passed: a file from getContractSignatureFile,
        // which is null when that call throws, and the base64 text stored on the contract, which
        // is empty when there is no contract.
        val contractSignature = getContractSignatureFile()
        val contractSignatureBase64 = buyback.contract?.signature ?: ""

        val commitmentSignature = getTermsSignatureFile()
        val contractHtml = getContractHtml()
        val termsHtml = getTermsHtml()
        val contractHTMLParsed = termsHtml
        val buybackId = buyback.id
        val carrierStatus = buyback.carrierStatus
        // Checked and unchecked inputs come from two separate getContractChecks calls. Each split
        // turns a failure into an empty list, so one side can be empty while the other is filled.
        val checkedInputs = getTradeinCheckedInputs(buybackId)
        val uncheckedInputs = getTradeinUncheckedInputs(buybackId)
        // Some organizations print on their own template
        val templateName =
            if (state.value.organization.uuid == "7da10993-f911-406a-bb2f-721ef7fd52aa") "Trade-In-Template-Smartphone-Cash.pdf" else
                if (state.value.organization.name.lowercase()
                        .trim() == "clever mobile recycling"
                ) "Trade-In-Template-Clever-Mobile-Recycling.pdf" else "Trade-In-Template.pdf"

        // The fiscal code is an empty string when the repository returns null or throws.
        val fiscalCode = getTradeinFiscalCode(buybackId)
        val transaction = state.value.transaction
        val transactionType = transaction?.type
        val additionalDetails = transaction?.additionalDetails
        val tradeinGradingMode = state.value.organization.tradeinGradingMode
        val financed = buyback.isFinanced
        val imeiStatus = buyback.imeiStatus
        // Counts as false until trade-in settings have loaded, and also when loading them returned
        // null.
        val useAdcentral = state.value.tradeInSettings?.useAdcentralServices ?: false
        val vendorAddress = buyback.vendorAddress
        // isTablet is set by getTest from the device type, so the label only switches to IMEI/SN
        // after the test has loaded.
        val imeiLabel = if (state.value.isTablet) "IMEI/SN" else "IMEI"
        val model = PrintBuybackModel(
            id = buyback.uuid,
            pricingDate = formattedDate,
            grade = buyback.grade,
            cost = buyback.cost,
            customer = customer,
            store = store,
            basicInfo = basicInfo,
            testResults = testResults,
            createdAt = receiptCreationMillis,
            guaranteedPriceUntil = guaranteedPriceUntilMillis,
            customerSignatureFile = contractSignature,
            customerSignatureBase64 = contractSignatureBase64,
            commitmentSignature = commitmentSignature,
            contractHTML = contractHtml,
            contractHTMLParsed = contractHTMLParsed,
            checkedInputs = checkedInputs,
            uncheckedInputs = uncheckedInputs,
            carrierStatus = carrierStatus,
            templateName = templateName,
            fiscalCode = fiscalCode,
            transactionType = transactionType,
            transactionAdditionalDetails = additionalDetails,
            tradeinGradingMode = tradeinGradingMode,
            financed = financed,
            imeiStatus = imeiStatus,
            useAdcentralServices = useAdcentral,
            vendorAddress = vendorAddress,
            imeiLabel = imeiLabel
        )
        return model
    }

    /**
     * Builds the voucher model from the store, customer, transaction and campaign. The address is
     * assembled from parts. Example: address A, blank address2, city C, state S, country N, postal
     * P gives "A,  C S N P", with two spaces after the comma. A non-blank address2 is inserted as
     * "address2, " after the first comma.
     */
    private suspend fun getVoucherData(formattedDate: String): PrintBuyBackVoucherModel {
        val s = state.value.store
        // The names on the linked city and state objects take precedence, and the plain cityName
        // and stateName fields are used only when those objects are null.
        val cityName = s.city?.name ?: s.cityName
        val storeStateName = s.state?.name ?: s.stateName
        val storeCompleteAddress =
            "${s.address}, ${if (s.address2.isNullOrBlank()) "" else "${s.address2}, "}" +
                    " $cityName $storeStateName ${s.country?.name} ${s.postalCode}"
        // This organization's vouchers are issued by Smartphone Cash
        val partnerType = when (state.value.organization.uuid) {
            "7da10993-f911-406a-bb2f-721ef7fd52aa" -> VoucherPartner.SMARTPHONE_CASH
            else -> VoucherPartner.CLEVER_MOBILE_RECYCLING
        }

        // transaction and its transactionId are asserted non-null here, so this needs a loaded
        // payment transaction. The currency prefix falls back to "$" and the language to "en".
        return PrintBuyBackVoucherModel(
            customerName = state.value.customer.name,
            transactionId = state.value.transaction!!.transactionId!!,
            transactionDate = formattedDate,
            currencyPrefix = state.value.store.country?.currencyPrefix ?: "$",
            transactionAmount = state.value.transaction!!.amount,
            voucherBarCodeImage = tradeInsRepository.getVoucherImage(
                accessToken = Resources.temp,
                transactionId = state.value.transaction!!.transactionId!!
            ),
            language = state.value.store.language ?: "en",
            storeName = state.value.store.name,
            storeCompleteAddress = storeCompleteAddress,
            campaign = tradeInsRepository.getTradeinCampaign(state.value.buyback.id),
            partnerType = partnerType,
            fileName = getFileName(partnerType)
        )
    }

    /**
     * Builds the receipt data. The date uses the JVM default locale as month/day/year - 12-hour
     * time. Device info comes from the test, or is empty without one, and the cost is formatted by
     * format2Decimals.
     */
    private fun getPrintData(): PrintInfoModel {
        val s = state.value.store
        val customer = state.value.customer
        val test = state.value.test
        val orderCreated = state.value.buyback.createdAt.toLocalDateTime(TimeZone.currentSystemDefault())
        val date = SimpleDateFormat("MM/dd/yyyy - hh:mm a", Locale.getDefault()).format(
            Date.from(orderCreated.toInstant(TimeZone.currentSystemDefault()).toJavaInstant())
        )

        return PrintInfoModel(
            date = date,
            customer = customer,
            device = when (test) {
                is DeviceTest.Android -> test.deviceBasicInfo
                is DeviceTest.IOS -> test.deviceBasicInfo
                else -> DeviceBasicInfo()
            },
            store = s,
            orderId = state.value.buyback.uuid,
            paymentMethod = state.value.buyback.paymentMethod,
            price = state.value.buyback.cost.format2Decimals()
        )
    }

    /**
     * Picks the Android or iOS status builder to match the test. External diagnostics of the other
     * platform type fail the safe cast and are passed as null. showDiagnostics is true in both
     * calls.
     */
    private fun getResultStatus(): Map<String, String> {
        val test = state.value.test
        val externalDiagnosticTests = state.value.externalDiagnosticTests
        val cosmeticTest = state.value.cosmeticTest

        return when (test) {
            is DeviceTest.Android -> {
                state.value.buyback.getAndroidTestStatus(
                    androidTestInfo = test.toDataRepository(),
                    externalDiagnosticsInfo = externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.Android,
                    cosmeticTest = cosmeticTest,
                    showDiagnostics = true,
                )
            }
            is DeviceTest.IOS -> {
                state.value.buyback.getTestStatus(
                    testInfo = test.toDataRepository(),
                    externalDiagnosticsInfo = externalDiagnosticTests as? DeviceExternalDiagnosticsInfo.IOS,
                    cosmeticTest = cosmeticTest,
                    showDiagnostics = true
                )
            }
            else -> emptyMap()
        }
    }

    /**
     * Opens the modal and prefills the tracking number and notes from the first ShippingDetails
     * entry found in comments, using CreatedAtDescendingComparator order, so the user edits the
     * last saved values. With no such entry the fields keep their current text.
     */
    fun openShippingDetailsModal() {
        mutableState.update { it.copy(showShippingDetailsModal = true)  }
        setLastShippingDetail(state.value.comments)
    }

    /**
     * Loads the files of one contract entry once per feed id: if contractImages already holds that
     * id, nothing is fetched. Files are fetched in order, and a failed fetch is stored as null so
     * the map still lists every file. The map is written to State in one update at the end.
     */
    fun fetchContractImage(feed: BuyBackActivityFeedItem.ContractFiles, feedId: String) {
        screenModelScope.launchDefault {
            if (state.value.contractImages.containsKey(feedId)) return@launchDefault
            var images = mapOf<String, ImageBitmap?>()
            feed.files.forEach { file ->
                val image = tradeInsRepository.getContractImage(file.id)?.let {
                    Image.makeFromEncoded(it).toComposeImageBitmap()
                }
                images = images.plus(file.id to image)
            }
            mutableState.update { it.copy(contractImages = it.contractImages + (feedId to images)) }
        }
    }

    // Shipping details functions
    fun closeShippingDetailsModal() {
        // Closing clears both fields and the loading flag. The prefill from the last shipping
        // entry is lost until openShippingDetailsModal or a feed refresh sets it again.
        mutableState.update {
            it.copy(
                showShippingDetailsModal = false,
                shippingDetailsTrackingNumber = "",
                shippingDetailsNotes = "",
                loadingShippingDetails = false
            )
        }
    }

    fun updateTrackingNumber(trackingNumber: String) {
        mutableState.update { it.copy(shippingDetailsTrackingNumber = trackingNumber) }
    }

    fun updateNotes(notes: String) {
        mutableState.update { it.copy(shippingDetailsNotes = notes) }
    }

    /**
     * Both fields must be non-empty, otherwise a missing-info notification is sent and nothing is
     * saved. The status moves to SHIPPED only when it is not SHIPPED already. The modal is open at
     * that point, so onUpdateStatus updates the status instead of reopening the modal.
     * onUpdateStatus launches its own coroutine, so the shipping entry below can be created before
     * the status log.
     */
    fun submitShippingDetails() {
        screenModelScope.launchIO {
            if (state.value.shippingDetailsTrackingNumber.isEmpty() ||
                state.value.shippingDetailsNotes.isEmpty()
            ) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.missing_info.localized(),
                        message = MR.strings.all_fields_required.localized(),
                        type = NotificationType.ERROR
                    )
                )
                return@launchIO
            }

            mutableState.update { it.copy(loadingShippingDetails = true) }

            try {
                // Update status to SHIPPED if needed
                if (state.value.buyback.status != TradeinStatusModes.SHIPPED) {
                    onUpdateStatus(TradeinStatusModes.SHIPPED)
                }

                // Create activity feed for shipping details
                createActivityFeedShippingDetails()
            } catch (e: Throwable) {
                eventsMutableFlow.emit(
                    Events.Notification(
                        title = MR.strings.unexpected_error.localized(),
                        message = MR.strings.failed_save_shipping.localized(),
                        type = NotificationType.ERROR
                    )
                )
            } finally {
                // The finally block closes and resets the form whether saving worked or not.
                closeShippingDetailsModal()
                mutableState.update { it.copy(loadingShippingDetails = false) }
            }
        }
    }

    /**
     * Re-checks the fields on the State as it is now. The entry takes its store id from the store
     * in State. The result of the create call is not checked. The feed is then refetched from
     * offset 0 under the lock, and the first shipping entry is copied back into the form fields.
     */
    private suspend fun createActivityFeedShippingDetails() {
        if (state.value.shippingDetailsTrackingNumber.isNotEmpty() &&
            state.value.shippingDetailsNotes.isNotEmpty()
        ) {

            with(state.value) {
                tradeInsRepository.createBuyBackActivityFeed(
                    buybackId = buyback.id,
                    item = BuyBackActivityFeedItem.ShippingDetails(
                        trackingNumber = shippingDetailsTrackingNumber,
                        notes = shippingDetailsNotes,
                        storeId = store.id
                    ),
                    userId = user.id,
                    storeId = store.id
                )
            }

            // A failed feed refresh is ignored; the shipping details are already saved
            try {
                activityFeedMutex.withLock {
                    mutableState.update { it.copy(feedOffset = 0) }
                    getActivityFeedData(state.value.buyback.id)
                    setLastShippingDetail(state.value.comments)
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Takes the first ShippingDetails entry in CreatedAtDescendingComparator order and copies its
     * tracking number and notes into the form fields and lastShippingDetails. With no such entry,
     * State is left unchanged.
     */
    private fun setLastShippingDetail(activityFeeds: List<BuyBackActivityFeed>) {
        val lastShippingDetails = activityFeeds.sortedWith(CreatedAtDescendingComparator())
            .find { it.feedData is BuyBackActivityFeedItem.ShippingDetails }

        if (lastShippingDetails != null) {
            mutableState.update {
                // The cast matches the find above, which only accepted entries whose feedData is
                // ShippingDetails.
                val shippingDetails = lastShippingDetails.feedData as BuyBackActivityFeedItem.ShippingDetails
                it.copy(
                    shippingDetailsTrackingNumber = shippingDetails.trackingNumber,
                    shippingDetailsNotes = shippingDetails.notes,
                    lastShippingDetails = shippingDetails
                )
            }
        }
    }

    /**
     * The form is valid only when both fields are filled and at least one of them differs from the
     * last saved shipping entry. Example: saved T1/N1 with form T1/N1 gives false, and form T1/N2
     * gives true. With no saved entry the old values are empty strings, so any filled form is
     * valid.
     */
    fun isShippingDetailsFormValid(): Boolean {
        val oldTrackingNumber = state.value.lastShippingDetails?.trackingNumber.orEmpty()
        val oldNotes = state.value.lastShippingDetails?.notes.orEmpty()
        val trackingNumber = state.value.shippingDetailsTrackingNumber
        val notes = state.value.shippingDetailsNotes

        return when {
            trackingNumber.isEmpty() -> false
            notes.isEmpty() -> false
            trackingNumber == oldTrackingNumber && notes == oldNotes -> false
            else -> true
        }
    }

    /**
     * Marks a photo id as downloading. The list minus in onDownloadComplete removes only the first
     * matching occurrence, so two starts for the same id need two completions.
     */
    fun onDownloadPhoto(photo: String) {
        mutableState.update { it.copy(downloadingPhotos = it.downloadingPhotos + photo) }
    }

    fun onDownloadComplete(photo: String) {
        mutableState.update { it.copy(downloadingPhotos = it.downloadingPhotos - photo) }
    }

    /**
     * Looks in feed images first, then in each contract's map in iteration order. A bitmap that is
     * missing or whose fetch failed is still passed on as null to writeGenericPhoto.
     */
    fun onDownloadPhoto(photo: String, file: String) {
        val photoBytes = state.value.images[photo] ?: state.value.contractImages.values
            .asSequence()
            .mapNotNull { it[photo] }
            .firstOrNull()
        onDownloadGenericPhoto(photoBytes, file)
    }

    /**
     * The write runs in its own coroutine, so the caller returns before the file is written.
     */
    private fun onDownloadGenericPhoto(photoBytes: ImageBitmap?, file: String) {
        launchDefault(screenModelScope) {
            writeGenericPhoto(photoBytes, file)
        }
    }

    /**
     * Bitmaps that failed to load are left out of the viewer list. If the id belongs to neither a
     * contract nor a Photo entry in comments, the coroutine returns and the viewer stays closed.
     */
    fun onViewPhoto(photo: String) {
        launchDefault(screenModelScope) {
            val state = state.value
            // Photos of the contract holding the photo, otherwise of the comment photo group holding it
            val photosViewable = state.contractImages.toList()
                .find { it.second.containsKey(photo) }
                ?.second
                ?.toList()
                ?.mapNotNull { pair -> pair.second?.let { pair.first to it } }
                ?: state.comments
                    .map { it.feedData }.filterIsInstance<BuyBackActivityFeedItem.Photo>().find {
                        it.images.any { image -> image.id == photo }
                    }?.images?.mapNotNull {
                        state.images[it.id]?.let { bitmap -> it.id to bitmap }
                    }
                ?: return@launchDefault
            mutableState.update {
                it.copy(
                    photoView = photo,
                    photosViewable = photosViewable
                )
            }
        }
    }

    /**
     * Changes only the shown photo and keeps photosViewable, so it pages within the group opened
     * by onViewPhoto.
     */
    fun onShiftPhoto(photo: String) = mutableState.update {
        it.copy(
            photoView = photo
        )
    }

    /**
     * Clears both the shown photo and its group, which closes the viewer.
     */
    fun onCloseViewedPhoto() = mutableState.update {
        it.copy(
            photoView = null,
            photosViewable = emptyList()
        )
    }

    /**
     * Hands the work to the downloadBuybackPhotos that takes summaryScreenModel and
     * activityFeedId. Those argument names select that function rather than this method.
     */
    fun downloadBuybackPhotos(
        buybackImages: List<BuyBackImageFile>,
        feedId: String,
        isContract: Boolean = false
    ) {
        launchDefault(screenModelScope) {
            downloadBuybackPhotos(
                buybackImages = buybackImages,
                summaryScreenModel = this@SummaryScreenModel,
                isContract = isContract,
                activityFeedId = feedId
            )
        }
    }

    /**
     * Saves every image queued in imagesToDownload. Each name comes from fileName when it is given
     * and not blank, otherwise from the image key, with the 1-based position inserted before the
     * extension. Example: "phone.jpg" with two images gives "phone(1).jpg" and "phone(2).jpg". A
     * null fileName with key "abc" gives "abc(1).png".
     */
    fun onDownloadPhotoFile(destinationPath: String, fileName: String?) {
        launchDefault(screenModelScope) {
            val success = state.value.imagesToDownload.toList().mapIndexed { index, localFile ->
                var finalName = fileName?.trim()?.takeIf { it.isNotEmpty() } ?: localFile.first
                val extension = finalName.substringAfterLast(".", "").ifEmpty { "png" }
                // Appends the 1-based position so every image gets its own file name
                finalName = finalName.substringBeforeLast(".") + "(${index + 1})." + extension
                downloadFile(destinationPath, finalName, localFile.second)
            }
            // The success notification is sent only when every file returned true. The queue and
            // the dialog are cleared either way.
            if (success.all { it }) {
                eventsMutableFlow.emit(Events.Notification(
                    title = MR.strings.download_successful_yes.localized(),
                    message = MR.strings.saved_to_use.localized(),
                    type = NotificationType.SUCCESS)
                )
            }
            mutableState.update {
                it.copy(imagesToDownload = emptyMap(), showDownloadDialog = false)
            }
        }
    }

    /**
     * Returns false for a blank name. destinationPath is joined directly to the name, so it must
     * end with its own separator. The write happens in onDownloadGenericPhoto's coroutine, so true
     * means the write was started.
     */
    private suspend fun downloadFile(destinationPath: String, fileName: String, imageBitmap: ImageBitmap?): Boolean {
        if (fileName.isNotBlank()) {
            // Names without a supported image extension are saved as PNG
            val finalName = fileName.substringAfterLast(".", "").ifEmpty { null }?.let { extension ->
                val mimeTypes = listOf("png", "jpg", "jpeg")
                if (mimeTypes.contains(extension)) fileName else fileName.plus(".png")
            } ?: fileName.plus(".png")

            return try {
                onDownloadGenericPhoto(imageBitmap, destinationPath + finalName)
                true
            } catch (t: Throwable) {
                eventsMutableFlow.emit(Events.Notification(
                    title = MR.strings.unexpected_error.localized(),
                    message = MR.strings.failed_download_photo.localized(),
                    type = NotificationType.ERROR)
                )
                false
            }
        }
        return false
    }

    fun onShowDownloadDialog(value: Boolean) {
        mutableState.update {
            it.copy(showDownloadDialog = value)
        }
    }

    /**
     * Only shows the modal. onCancelTradeIn performs the cancellation and closes the modal again.
     */
    fun onOpenCancelModal() {
        mutableState.update {
            it.copy(showCancelModal = true)
        }
    }

    fun onCloseCancelModal() {
        mutableState.update {
            it.copy(showCancelModal = false)
        }
    }

    /**
     * Only shows the modal. onSoldElseWhereTradeIn saves the data and closes it.
     */
    fun onOpenSoldElsewhereModal() {
        mutableState.update {
            it.copy(showSoldElseWhereModal = true)
        }
    }

    fun onCloseSoldElseWhereModal() {
        mutableState.update {
            it.copy(showSoldElseWhereModal = false)
        }
    }

    /**
     * A non-null cancelTradeIn result counts as success. A ManagerCancelled or Cancelled entry is
     * then added according to the feature type, the feed is refetched from offset 0 and the
     * trade-in is reloaded. In both outcomes the cancel modal is closed at the end.
     */
    fun onCancelTradeIn(cancellationDetails: String) {
        launchDefault(screenModelScope) {
            if (tradeInsRepository.cancelTradeIn(buybackId = state.value.buyback.id, cancelDetail = cancellationDetails) != null) {
                when (state.value.featureType) {
                    CheckinFeatureTypes.BUYBACK_MANAGER -> {
                        tradeInsRepository.createBuyBackActivityFeed(
                            buybackId = state.value.buyback.id,
                            item = BuyBackActivityFeedItem.ManagerCancelled,
                            userId = state.value.user.id,
                            storeId = state.value.buyback.storeId
                        )
                    }
                    else -> {
                        tradeInsRepository.createBuyBackActivityFeed(
                            buybackId = state.value.buyback.id,
                            item = BuyBackActivityFeedItem.Cancelled,
                            userId = state.value.user.id,
                            storeId = state.value.buyback.storeId
                        )
                    }
                }

                mutableState.update { it.copy(feedOffset = 0) }
                getActivityFeedData(state.value.buyback.id)

                // A failed reload emits the same failed-update notification as a failed
                // cancellation.
                tradeInsRepository.getBuyBack(state.value.buybackUuid)?.let { buybackResult ->
                    mutableState.update { it.copy(buyback = buybackResult) }
                } ?: eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
            } else {
                eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), MR.strings.failed_update_status.localized(), NotificationType.ERROR))
            }
            mutableState.update { it.copy(showCancelModal = false) }
        }
    }

    /**
     * Collects frames until its job is cancelled. A non-null frame replaces previewCamera and
     * clears the error. A null frame flags an error only while the camera is marked open, so nulls
     * after closing are ignored. Every emission, null or not, sets previewCameraReady.
     */
    private suspend fun startCameraPreview(output: String) {
        Camera.startPreview(output).collect { image ->
            if (image != null) {
                mutableState.update { it.copy(previewCamera = image, cameraPreviewError = false) }
            } else {
                if (state.value.cameraOpened) {
                    mutableState.update { it.copy(cameraPreviewError = true) }
                }
            }
            mutableState.update { it.copy(previewCameraReady = true) }
        }
    }

    /**
     * Marks the camera closed before closing it, so null frames that still arrive do not raise
     * cameraPreviewError. Then every recorded job is cancelled.
     */
    private fun stopCameraJobs() {
        mutableState.update {
            it.copy(
                cameraOpened = false,
                previewCameraReady = false
            )
        }

        Camera.closeCamera()

        cameraJobs.forEach { job -> job.cancel() }
    }

    /**
     * Resets the camera index and snapped photos, shows the capture view, lists the cameras and
     * publishes their names in OpenPhotoCaptureComparator order. With at least one camera, it
     * opens one on the Main dispatcher, waits 1000 ms and then starts the preview stream. With
     * none, only foundCamerasReady is set.
     */
    suspend fun onOpenPhotoCapture() {
        mutableState.update {
            it.copy(
                currentCamera = 0,
            )
        }

        state.value.availableCameras = emptyList()
        mutableState.update {
            it.copy(
                showPhotoCamera = true,
                snappedPhotos = emptyList()
            )
        }

        // camerasInfo keeps the full CameraDevice list in CameraDeviceNameComparator order, while
        // State holds only the names, re-sorted by a different comparator.
        camerasInfo = Camera.listCameras()?.sortedWith(CameraDeviceNameComparator())
        val cameras = mutableListOf<String>()
        camerasInfo?.forEach { camera ->
            cameras += camera.name
        }
        mutableState.update {
            it.copy(
                availableCameras = cameras.toList().sortedWith(OpenPhotoCaptureComparator()),
                foundCamerasReady = true
            )
        }

        if (state.value.availableCameras.isNotEmpty()) {
            // Both camera jobs are added to cameraJobs so stopCameraJobs can cancel them when the
            // capture closes or the camera switches.
            cameraJobs += launchDefault(screenModelScope) {
                launch(Dispatchers.Main) { // will run on Main
                    openPhotoCaptureCamera()
                }
            }
            delay(1000)
            cameraJobs += launchDefault(screenModelScope) {
                startCameraPreview(socketPath)
            }
        }
    }

    fun onShowPhotoOptions(value: Boolean) {
        mutableState.update {
            it.copy(
                showPhotoOptions = value
            )
        }
    }

    /**
     * Removes every pending photo whose bitmap equals the given one.
     */
    fun onRemovePhoto(imageBitmap: ImageBitmap) {
        val updatedPhotos = state.value.tradeInPhotos.filter { it.image != imageBitmap }
        mutableState.update {
            it.copy(
                tradeInPhotos = updatedPhotos
            )
        }
    }

    /**
     * Runs uploadFiles in a launchDefault coroutine, so this returns before the files are
     * processed.
     */
    fun onUploadFiles(files: List<FileData>) {
        launchDefault(screenModelScope) {
            uploadFiles(files)
        }
    }

    /**
     * Saves the current frame under temp as photo-N.png, where N is the number of photos snapped
     * so far. Example: with two snapped photos the next file is photo-2.png.
     */
    fun onSnapPhoto() {
        val dirPath = "${Resources.temp}/assets/checkin-files"
        val photoIndex = state.value.snappedPhotos.size
        val fileName = "$dirPath/photo-$photoIndex.png"

        Camera.savePhoto(fileName)

        val fileSize = FileDownloader.getFileSize(fileName)
        // A size from getFileSize of at most 10.0 marks the file UPLOADED and anything larger
        // marks it ERROR. uploadSnapPhotos later skips ERROR files.
        val status = if (fileSize <= 10.0) {
            FileStatus.UPLOADED
        } else {
            FileStatus.ERROR
        }

        val localFile = LocalDeviceCheckInFile(
            fileName,
            status = status,
            fileName = fileName.substringAfterLast("/"),
        )

        // Update the list by adding new photo
        val updatedPhotos = buildList {
            addAll(state.value.snappedPhotos)
            add(localFile)
        }
        mutableState.update {
            it.copy(
                snappedPhotos = updatedPhotos,
                showPhotos = true
            )
        }
    }

    /**
     * Hides the capture view first, then closes the camera and cancels its jobs.
     */
    fun onClosePhotoCapture() {
        mutableState.update {
            it.copy(showPhotoCamera = false)
        }

        stopCameraJobs()
    }

    /**
     * Stops the current camera and its jobs and records the new index. It then repeats
     * onOpenPhotoCapture's sequence with openSwitchedCamera: open on Main, wait 1000 ms, start the
     * preview.
     */
    suspend fun onSwitchCamera(cameraSelected: Int) {
        stopCameraJobs()
        mutableState.update { it.copy(currentCamera = cameraSelected) }
        cameraJobs.add(screenModelScope.launchDefault {
            launch(Dispatchers.Main) {
                openSwitchedCamera()
            }
        })
        delay(1000)
        cameraJobs.add(screenModelScope.launchDefault {
            //After switching the camera we start the camera again to have a new preview
            startCameraPreview(socketPath)
        })
    }

    /**
     * Filters by equality, so every snapped entry equal to the given file is dropped.
     */
    fun onRemoveLocalFile(file: LocalDeviceCheckInFile) {
        val snapPhotoFiles: List<LocalDeviceCheckInFile> = state.value.snappedPhotos.filter { it != file }
        //Filters file and re-add the current list to re-render after file deletion
        mutableState.update { it.copy(snappedPhotos = snapPhotoFiles) }
    }

    /**
     * Closes the capture first, then in a coroutine turns good snapped photos into pending
     * trade-in photos. The number of free slots is 6 minus the photos already pending, and 0 when
     * six or more are pending.
     */
    fun uploadSnapPhotos() = onClosePhotoCapture().also {
        screenModelScope.launchDefault {
            //At most 6 photos in total: only as many snapped photos are taken as there is room left
            val initialPhotoSize: Int = when (state.value.tradeInPhotos.size) {
                0 -> 6
                1 -> 5
                2 -> 4
                3 -> 3
                4 -> 2
                5 -> 1
                else -> 0
            }
            // Example: with 2 photos pending there are 4 slots. Given 7 non-error snapped photos,
            // the first 4 are taken and the warning below reports the other 3.
            val snapPhotos = state.value.snappedPhotos.filter { it.status != FileStatus.ERROR }.take(initialPhotoSize)
            val totalSnapPhotos = state.value.snappedPhotos.filter { it.status != FileStatus.ERROR }.size
            val invalidSnappedPhotos = totalSnapPhotos - snapPhotos.size
            if (invalidSnappedPhotos > 0) {
                val files = if (invalidSnappedPhotos > 1) "$invalidSnappedPhotos photos" else "1 photo"
                eventsMutableFlow.emit(
                    Events.Notification(
                        MR.strings.unexpected_error.localized(),
                        "$files couldn't be uploaded. The maximum amount is 6 photos per comment.",
                        NotificationType.WARNING
                    )
                )
            }
            snapPhotos.forEach { snapPhoto ->
                val fileContent = FileDownloader.getFileContent(snapPhoto.filePath)
                val fileSize = FileDownloader.getFileSize(snapPhoto.filePath)
                // Files that cannot be read are skipped without notice. Each update reads
                // state.value.tradeInPhotos, so every accepted photo extends the list left by the
                // previous one.
                fileContent?.let {
                    //Filters duplicate photos
                    val existingContent = state.value.tradeInPhotos.any { photo -> photo.fileData.content.contentEquals(it) }
                    if (existingContent.not()) {
                        mutableState.update {
                            it.copy(
                                tradeInPhotos = state.value.tradeInPhotos + TradeInFileData(
                                    fileData = FileData(
                                        name = snapPhoto.fileName,
                                        path = snapPhoto.filePath,
                                        content = fileContent,
                                        sizeMb = fileSize,
                                        extension = "png"
                                    ),
                                    image = Image.makeFromEncoded(fileContent).toComposeImageBitmap()
                                )
                            )
                        }
                    }
                }
            }
            //Remove photos from snappedPhotos as they're uploaded in tradeInPhotos
            mutableState.update { it.copy(snappedPhotos = emptyList()) }
        }
    }

    /**
     * Only sends the copied notification; the clipboard is not touched here.
     */
    fun onCopyId() {
        screenModelScope.launchDefault {
            eventsMutableFlow.emit(
                Events.Notification(
                    MR.strings.copy_successful.localized(),
                    MR.strings.id_copied.localized(),
                    NotificationType.SUCCESS
                )
            )
        }
    }

    /**
     * The status is updated first, and a null result stops with a failed-update notification. On
     * success, feed entries are added according to the feature type, the feed is refetched from
     * offset 0 and the trade-in is reloaded. The modal closes in every case.
     */
    fun onSoldElseWhereTradeIn(whereDid: String, howMuch: Double) {
        launchDefault(screenModelScope) {
            val buyback = tradeInsRepository.updateBuyBackStatus(
                state.value.buyback.uuid,
                TradeinStatusModes.SOLD_ELSEWHERE
            )
            when (buyback) {
                null -> {
                    eventsMutableFlow.emit(
                        Events.Notification(
                            MR.strings.unexpected_error.localized(),
                            MR.strings.failed_update_status.localized(),
                            NotificationType.ERROR
                        )
                    )
                }

                else -> {
                    // Managers only get a manager status log; everyone else also gets a sold-elsewhere entry
                    if (state.value.featureType != CheckinFeatureTypes.BUYBACK_MANAGER) {
                        // The old status is read from the trade-in still in State, which is
                        // reloaded only later, so the log shows the status before the change.
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.StatusLog(
                                state.value.buyback.status.name,
                                state.value.buyback.status.getColor().toInt(),
                                TradeinStatusModes.SOLD_ELSEWHERE.name,
                                TradeinStatusModes.SOLD_ELSEWHERE.getColor().toInt(),
                                state.value.buyback.storeId,
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.SoldElseWhere(
                                state.value.buyback.storeId,
                                whereDid,
                                howMuch
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                    } else {
                        tradeInsRepository.createBuyBackActivityFeed(
                            state.value.buyback.id,
                            BuyBackActivityFeedItem.ManagerStatusLog(
                                state.value.buyback.status.name,
                                state.value.buyback.status.getColor().toInt(),
                                TradeinStatusModes.SOLD_ELSEWHERE.name,
                                TradeinStatusModes.SOLD_ELSEWHERE.getColor().toInt(),
                                state.value.buyback.storeId
                            ),
                            state.value.user.id,
                            state.value.buyback.storeId,
                        )
                    }
                    mutableState.update { it.copy(feedOffset = 0) }
                    getActivityFeedData(state.value.buyback.id)
                    val updated = tradeInsRepository.getBuyBack(state.value.buybackUuid)
                    if (updated != null) {
                        mutableState.update { it.copy(buyback = updated) }
                    } else {
                        eventsMutableFlow.emit(
                            Events.Notification(
                                MR.strings.unexpected_error.localized(),
                                MR.strings.failed_update_status.localized(),
                                NotificationType.ERROR
                            )
                        )
                    }
                }
            }
            mutableState.update { it.copy(showSoldElseWhereModal = false) }
        }
    }

    /**
     * Stores whatever the repository returns, so a null result clears any transaction loaded
     * earlier. getVoucherData needs a non-null one.
     */
    internal suspend fun getTradeinTransaction(storeId: Int, tradeinId: Int) {
        val transaction = tradeInsRepository.getTradeinPaymentsTransaction(storeId, tradeinId)
        mutableState.update {
            it.copy(transaction = transaction)
        }
    }

    /**
     * The print helpers below turn exceptions into null, empty strings or empty lists, so one
     * missing part does not stop a print. getTermsSignatureFile has no catch, so its exceptions
     * reach the caller's handler.
     */
    private suspend fun getContractSignatureFile(): String? = coroutineScope {
        try {
            tradeInsRepository.getTradeinSignature(
                dir = Resources.temp, uuid = state.value.buybackUuid
            )
        } catch (e: Exception) {
            null
        }
    }

    private suspend fun getTermsSignatureFile(): String? =
        coroutineScope {
            tradeInsRepository.getTradeinTermsSignature(Resources.temp, state.value.buybackUuid)
        }

    /**
     * Returns an empty string when the contract template fetch throws.
     */
    private suspend fun getContractHtml(): String =
        coroutineScope {
            try {
                tradeInsRepository.getSignatureTemplate(
                    state.value.store.organizationId,
                    // Stores without a country fall back to the US template
                    state.value.store.country?.code ?: "US",
                    TradeinSignatureTypes.CONTRACT
                )
            } catch (e: Exception) {
                ""
            }
        }

    /**
     * Returns null when the terms template fetch throws. getPrintModel passes this value as
     * contractHTMLParsed.
     */
    private suspend fun getTermsHtml(): String? =
        coroutineScope {
            try {
                tradeInsRepository.getSignatureTemplate(
                    state.value.store.organizationId,
                    state.value.store.country?.code ?: "US",
                    TradeinSignatureTypes.TERMS
                )
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Keeps the descriptions of the inputs marked checked and returns an empty list on any
     * exception.
     */
    private suspend fun getTradeinCheckedInputs(buybackId: Int): List<String> =
        coroutineScope {
            try {
                val inputs = tradeInsRepository.getContractChecks(buybackId)
                inputs.filter { it.checked }.map { it.description }
            } catch (e: Exception) {
                emptyList()
            }
        }

    /**
     * Mirrors the checked-input list with the unchecked inputs, using a second request.
     */
    private suspend fun getTradeinUncheckedInputs(buybackId: Int): List<String> =
        coroutineScope {
            try {
                val inputs = tradeInsRepository.getContractChecks(buybackId)
                inputs.filter { !it.checked }.map { it.description }
            } catch (e: Exception) {
                emptyList()
            }
        }

    /**
     * Returns an empty string when there is no fiscal code record or the fetch throws.
     */
    private suspend fun getTradeinFiscalCode(tradeinId: Int): String =
        coroutineScope {
            try {
                tradeInsRepository.getTradeinFiscalCode(tradeinId)?.fiscalCode ?: ""
            } catch (e: Exception) {
                ""
            }
        }

    /**
     * The result of the update is not checked. A null reload leaves State unchanged and emits no
     * notification.
     */
    fun onUpdatePaymentStatus(status: TradeinPaymentStatus) {
        screenModelScope.launchDefault {
            tradeInsRepository.updateTradeInPaymentStatus(state.value.buyback.id, status)
            // Reload the trade-in so the state reflects the new payment status
            val tradeIn = tradeInsRepository.getBuyBack(state.value.buyback.uuid)
            if (tradeIn != null) {
                mutableState.update { state -> state.copy(buyback = tradeIn) }
            }
        }
    }

    // Shows the grade override popup
    fun openGradeOverride() =
        mutableState.update { data ->
            data.copy(
                showGradeOverrideForm = true,
            )
        }

    // Hides the grade override popup
    fun closeGradeOverride() =
        mutableState.update { data ->
            data.copy(
                showGradeOverrideForm = false,
            )
        }

    // Applies the chosen grade override with the given ruling
    fun onGradeOverride(
        grade: TradeinGradingTypes,
        ruling: String,
    ) {
        // State is captured before launching, so the override uses the trade-in and user as they
        // were at the moment of the call.
        val data = state.value
        screenModelScope.launchDefault {
            applyGradeOverride(
                data = data,
                grade = grade,
                ruling = ruling,
            )
        }
    }
}

/**
 * Gives the module-level helpers access to the state through the name mutableState, via
 * updatableState. Inside the class, the protected member of the same name wins over this
 * extension.
 */
internal val SummaryScreenModel.mutableState get() = updatableState
