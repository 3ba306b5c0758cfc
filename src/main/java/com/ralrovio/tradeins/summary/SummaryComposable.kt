/*
 * Draws the trade-in summary from one SummaryScreenModel. Each composable here collects the
 * model's state flow itself and turns every press into a model call, so only typed text and dialog
 * choices are kept locally. The screen is a lazy list of header, details, print buttons, actions,
 * comment entry, feed entries and a load-more button, with SummaryDialogs drawn over it. Feed
 * entries hand their photo clicks to small adapter objects bound to the model. The Swing choosers
 * at the end are modal and return only after the user picks or cancels.
 */
package com.ralrovio.tradeins.summary

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.checkin.CheckinFeatureTypes
import com.adcentral.client.model.device.DeviceTest
import com.adcentral.client.model.tradein.TradeinGradingTypes
import com.adcentral.client.model.tradein.TradeinPaymentStatus
import com.adcentral.client.model.tradein.TradeinStatusModes
import com.adcentral.client.model.tradeins.BuyBackActivityFeed
import com.adcentral.client.model.tradeins.BuyBackActivityFeedItem
import com.adcentral.client.model.tradeins.BuyBackImageFile
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.formatBasic
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.Roboto
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.test.PopupSections
import dev.icerock.moko.resources.compose.stringResource
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.launch

/**
 * The trade-in summary: the trade-in with its customer and device, what can be done with it (print,
 * status, cancel, sold elsewhere, payment, grade), and its activity feed of comments and photos.
 */
@Composable
fun SummaryComposable(summaryModel: SummaryScreenModel, pop: () -> Unit) {
    // Recomposes whenever the model emits a new state. The nested composables collect the same
    // flow themselves rather than receiving this value.
    val state by summaryModel.state.collectAsState()
    // Cancelled when the screen leaves composition, together with any capture it launched.
    val scope = rememberCoroutineScope()
    // Manager mode holds only for BUYBACK_MANAGER. It adds the grade override button and switches
    // comments to the manager call.
    val manager = state.featureType == CheckinFeatureTypes.BUYBACK_MANAGER
    // The dialogs are drawn after the list in the same Box, so an open one sits on top of it.
    Box(Modifier.fillMaxSize()) {
        LazyColumn(
            Modifier.fillMaxSize().padding(start = 32.dp, end = 32.dp, top = 90.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    ThemeButton(onClick = pop, text = stringResource(MR.strings.back), filled = false)
                    Text("${stringResource(MR.strings.status)}: ${state.buyback.status.name}", fontSize = 20.sp, fontFamily = Roboto.bold)
                    state.qrCode?.let { Image(it, null, Modifier.size(60.dp)) }
                }
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${stringResource(MR.strings.customer)}: ${state.customer.name}")
                    ThemeButton(onClick = summaryModel::onEditCustomer, text = "Change customer", width = 200.dp, filled = false)
                }
                // Takes the basic device info from whichever test type the state holds. When the
                // test is null or of another type, the model name falls back to the trade-in's
                // deviceModel.
                val device = (state.test as? DeviceTest.IOS)?.deviceBasicInfo ?: (state.test as? DeviceTest.Android)?.deviceBasicInfo
                Text("${stringResource(MR.strings.device_model)}: ${device?.modelName ?: state.buyback.deviceModel}")
                // A trade-in without a grade shows an empty grade, and the cost is formatted to
                // two decimals.
                Text("${stringResource(MR.strings.grade)}: ${state.buyback.grade?.name.orEmpty()}   Price: ${state.buyback.cost.format2Decimals()}")
                Text("Payment: ${state.buyback.paymentStatus.name}   ${state.transaction?.type?.name.orEmpty()}")
                if (state.showNoInternet) Text("The activity feed could not be loaded.", color = Color(0xFFC62828))
            }
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button per print option, in the order the model lists them, each running
                    // its own action.
                    summaryModel.printOptions.forEach { ThemeButton(onClick = it.action, text = it.label, width = 200.dp, filled = false) }
                    ThemeButton(onClick = summaryModel::printVoucherPdf, text = "Voucher", filled = false)
                    // Calls PartsBoxSummaryPopup with null as the section, whereas the section
                    // headers in the test summary dialog pass their own section.
                    ThemeButton(onClick = { PartsBoxSummaryPopup(summaryModel)(null) }, text = "Test summary", filled = false)
                    // Photo capture is a suspend call, so it is launched in the composition's
                    // scope rather than run inside the click handler.
                    ThemeButton(
                        onClick = { scope.launch { summaryRightSideOpenPhotoCapture(summaryModel) } },
                        text = "Take photos",
                        filled = false,
                    )
                }
            }
            item { SummaryActions(summaryModel, manager) }
            item { EnterTextRow(summaryModel, manager) }
            // Entries are keyed by feed id, so an entry keeps its remembered state and effects
            // when others are inserted before it. Two entries with the same id would make the lazy
            // list throw.
            items(state.comments, key = { it.id }) { feed -> BuyBackFeed(summaryModel, feed) }
            item {
                // Disabled while a fetch is running, so repeated clicks cannot start a second one
                // from this button.
                ThemeButton(
                    onClick = summaryModel::onFetchActivityFeeds,
                    text = if (state.isLoadingActivityFeeds) "Loading…" else "Load more",
                    enabled = !state.isLoadingActivityFeeds,
                    filled = false,
                )
            }
        }
        SummaryDialogs(summaryModel)
    }
}

/**
 * Offers a button for every status except the current one, and a payment button that always
 * proposes the opposite payment state.
 */
@Composable
private fun SummaryActions(summaryModel: SummaryScreenModel, manager: Boolean) {
    val state by summaryModel.state.collectAsState()
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(stringResource(MR.strings.status))
        // The current status is removed first and the rest are ordered by StatusModeComparator.
        // Each press sends that status to the model.
        TradeinStatusModes.entries.filter { it != state.buyback.status }.sortedWith(StatusModeComparator())
            .forEach { ThemeButton(onClick = { summaryModel.onUpdateStatus(it) }, text = it.name, width = 180.dp, filled = false) }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ThemeButton(onClick = summaryModel::onOpenCancelModal, text = "Cancel trade-in", filled = false)
        ThemeButton(onClick = summaryModel::onOpenSoldElsewhereModal, text = stringResource(MR.strings.sold_elsewhere), filled = false)
        // PAID proposes UNPAID and any other payment status proposes PAID, so an UNPAID trade-in
        // shows "Mark PAID".
        val otherPayment = if (state.buyback.paymentStatus == TradeinPaymentStatus.PAID) TradeinPaymentStatus.UNPAID else TradeinPaymentStatus.PAID
        ThemeButton(onClick = { summaryModel.onUpdatePaymentStatus(otherPayment) }, text = "Mark ${otherPayment.name}", filled = false)
        if (manager) ThemeButton(onClick = summaryModel::openGradeOverride, text = "Override grade", filled = false)
    }
}

/** The comment to add to the feed, with the photos attached from files or from the camera. */
@Composable
private fun EnterTextRow(summaryModel: SummaryScreenModel, manager: Boolean) {
    val state by summaryModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // The comment is kept here, not in the model, and is cleared right after it is handed over.
    var comment by remember { mutableStateOf("") }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(comment, { comment = it }, Modifier.widthIn(min = 400.dp), label = { Text("Comment") })
        // Toggles the row of photo sources by sending the opposite of the current flag.
        ThemeButton(onClick = { summaryModel.onShowPhotoOptions(!state.showPhotoOptions) }, text = "Add photos", filled = false)
        // Managers post through createBuybackActivityManager and everyone else through
        // createBuybackActivity. Sending is allowed with blank text while photos are pending, so a
        // photo-only post is possible.
        ThemeButton(
            onClick = {
                if (manager) summaryModel.createBuybackActivityManager(comment) else summaryModel.createBuybackActivity(comment)
                comment = ""
            },
            text = stringResource(MR.strings.send),
            enabled = comment.isNotBlank() || state.tradeInPhotos.isNotEmpty(),
        )
    }
    // The source row appears only while showPhotoOptions is set, and both choices clear it before
    // doing anything else.
    if (state.showPhotoOptions) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // showOpenDialog is modal, so the handler waits for the user. A cancelled dialog still
            // reaches onUploadFiles, as an empty list.
            ThemeButton(onClick = {
                summaryModel.onShowPhotoOptions(false)
                summaryModel.onUploadFiles(chooseFiles())
            }, text = "From files", filled = false)
            // Capture is a suspend call, so it runs in this composable's scope.
            ThemeButton(onClick = {
                summaryModel.onShowPhotoOptions(false)
                scope.launch { enterTextRowOpenPhotoCapture(summaryModel) }
            }, text = "From camera", filled = false)
        }
    }
    // Pending photos show as thumbnails, and Remove identifies a photo by its ImageBitmap, not by
    // file name.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        state.tradeInPhotos.forEach { photo ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Image(photo.image, photo.fileData.name, Modifier.size(72.dp))
                Text("Remove", Modifier.clickable { summaryModel.onRemovePhoto(photo.image) }, color = Color(0xFFC62828))
            }
        }
    }
}

/** One entry of the activity feed, with its photos or contract files. */
@Composable
private fun BuyBackFeed(summaryModel: SummaryScreenModel, feed: BuyBackActivityFeed) {
    val state by summaryModel.state.collectAsState()
    Column(
        Modifier.fillMaxWidth().background(Color(0xFFF4F4F4), RoundedCornerShape(8.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(formatBasic(feed.createdAt), fontSize = 12.sp, color = Color(0xFF616161))
        Text(describe(feed.feedData))
        // Photo and additional-photo entries look up their bitmaps in the shared state.images map,
        // while contract entries use the map kept for their own feed id. Other entry types show
        // only their text.
        when (val data = feed.feedData) {
            is BuyBackActivityFeedItem.Photo -> FeedPhotos(
                data.images, state.images, state.downloadingPhotos,
                BuyBackFeedViewCommentPhoto(summaryModel), BuyBackFeedDownloadCommentPhoto(summaryModel), summaryModel,
            ) { BuyBackFeedDownloadCommentPhotos(summaryModel)(data.images, feed.id, false) }

            is BuyBackActivityFeedItem.AdditionalPhotos -> FeedPhotos(
                data.images, state.images, state.downloadingPhotos,
                BuyBackFeedViewAdditionalPhoto(summaryModel), BuyBackFeedDownloadAdditionalPhoto(summaryModel), summaryModel,
            ) { BuyBackFeedDownloadAdditionalPhotos(summaryModel)(data.images, feed.id, false) }

            is BuyBackActivityFeedItem.ContractFiles -> {
                // Keyed by feed id, the fetch runs when the entry enters composition. The lazy
                // list drops entries scrolled out of view, so scrolling back starts the fetch
                // again.
                LaunchedEffect(feed.id) { summaryModel.fetchContractImage(data, feed.id) }
                // Contract files are mapped to BuyBackImageFile with the same id and name, so
                // FeedPhotos can draw them like photos.
                val files = data.files.map { BuyBackImageFile(id = it.id, fileName = it.name) }
                // Until the contract images arrive, the per-entry map is missing and orEmpty gives
                // an empty map, so each file shows a grey box. Download all here passes true as
                // the flag, where photo entries pass false.
                FeedPhotos(
                    files, state.contractImages[feed.id].orEmpty(), state.downloadingPhotos,
                    BuyBackFeedViewContractPhoto(summaryModel), BuyBackFeedDownloadContractPhoto(summaryModel), summaryModel,
                ) { BuyBackFeedDownloadContractPhotos(summaryModel)(files, feed.id, true) }
                ThemeButton(onClick = BuyBackFeedPrintPdf(summaryModel), text = "Print contract", filled = false)
            }

            else -> {}
        }
    }
}

/**
 * Draws one tile per file, and a Download all link when there is more than one file. The callbacks
 * it is given decide what viewing and downloading do.
 */
@Composable
private fun FeedPhotos(
    files: List<BuyBackImageFile>,
    images: Map<String, ImageBitmap?>,
    downloading: List<String>,
    viewPhoto: (String) -> Unit,
    downloadPhoto: (String) -> Unit,
    summaryModel: SummaryScreenModel,
    downloadAll: () -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Bottom) {
        files.forEach { file ->
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                // A missing id and a null bitmap both give the grey placeholder, which has no
                // click.
                val image = images[file.id]
                if (image != null) {
                    Image(image, file.fileName, Modifier.size(96.dp).clickable { viewPhoto(file.id) })
                } else {
                    Box(Modifier.size(96.dp).background(Color(0xFFBDBDBD)))
                }
                // The label reads "Saving…" while the file id is in the model's downloading list.
                Text(if (file.id in downloading) "Saving…" else "Download", Modifier.clickable {
                    // The one-argument callback runs first, then a save dialog asks for the path.
                    // onDownloadComplete runs last, even when the dialog is cancelled and nothing
                    // was saved.
                    downloadPhoto(file.id)
                    chooseFile(file.fileName)?.let { summaryModel.onDownloadPhoto(file.id, it) }
                    summaryModel.onDownloadComplete(file.id)
                }, color = Color(0xFF1565C0))
            }
        }
        if (files.size > 1) Text("Download all", Modifier.clickable(onClick = downloadAll), color = Color(0xFF1565C0))
    }
}

/**
 * Each dialog has its own flag in state, so several may be open at once. They are drawn in this
 * order, with each later one on top.
 */
@Composable
private fun SummaryDialogs(summaryModel: SummaryScreenModel) {
    val state by summaryModel.state.collectAsState()
    val scope = rememberCoroutineScope()
    // Every section is listed, and clicking one calls PartsBoxSummaryPopup with that section. Only
    // the section in openedPopupSection shows its details.
    if (state.showSummaryPopup) SummaryModal("Test summary") {
        PopupSections.entries.forEach { section ->
            Text(section.name, Modifier.clickable { PartsBoxSummaryPopup(summaryModel)(section) }, fontFamily = Roboto.bold)
            if (state.openedPopupSection == section) {
                Text(
                    when (section) {
                        PopupSections.COSMETIC_EVALUATION -> state.cosmeticTest.toString()
                        PopupSections.EXTERNAL_DIAGNOSTICS -> state.externalDiagnosticTests?.toString() ?: "-"
                        else -> state.test?.toString() ?: "-"
                    },
                    fontSize = 12.sp,
                )
            }
        }
        ThemeButton(onClick = SummaryPopupCloseSummaryPopup(summaryModel), text = stringResource(MR.strings.trade_in_close))
    }
    if (state.showShippingDetailsModal) SummaryModal("Shipping details") {
        OutlinedTextField(state.shippingDetailsTrackingNumber, summaryModel::updateTrackingNumber, label = { Text("Tracking number") })
        OutlinedTextField(state.shippingDetailsNotes, summaryModel::updateNotes, label = { Text("Notes") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(onClick = summaryModel::submitShippingDetails, text = "Save", enabled = !state.loadingShippingDetails)
            ThemeButton(onClick = summaryModel::closeShippingDetailsModal, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
    if (state.showCancelModal) SummaryModal(stringResource(MR.strings.cancel_tradein_sure)) {
        // Remembered inside the dialog, so the details start empty each time the dialog opens
        // again.
        var details by remember { mutableStateOf("") }
        OutlinedTextField(details, { details = it }, label = { Text(stringResource(MR.strings.cancellation_details)) })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(onClick = { summaryModel.onCancelTradeIn(details) }, text = "Cancel trade-in")
            ThemeButton(onClick = summaryModel::onCloseCancelModal, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
    if (state.showSoldElseWhereModal) SummaryModal(stringResource(MR.strings.sold_elsewhere)) {
        var whereDid by remember { mutableStateOf("") }
        var howMuch by remember { mutableStateOf("") }
        OutlinedTextField(whereDid, { whereDid = it }, label = { Text("Where") })
        OutlinedTextField(howMuch, { howMuch = it }, label = { Text("How much") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(
                onClick = { summaryModel.onSoldElseWhereTradeIn(whereDid, howMuch.toDouble()) },
                text = "Save",
                enabled = whereDid.isNotBlank() && howMuch.toDoubleOrNull() != null,
            )
            ThemeButton(onClick = summaryModel::onCloseSoldElseWhereModal, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
    if (state.showGradeOverrideForm) SummaryModal(stringResource(MR.strings.grade)) {
        // Starts on the trade-in's current grade, or A when it has none. The chosen grade's button
        // is drawn filled.
        var grade by remember { mutableStateOf(state.buyback.grade ?: TradeinGradingTypes.A) }
        var ruling by remember { mutableStateOf("") }
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            TradeinGradingTypes.entries.forEach {
                ThemeButton(onClick = { grade = it }, text = it.name, filled = it == grade)
            }
        }
        OutlinedTextField(ruling, { ruling = it }, label = { Text("Ruling") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(onClick = { summaryModel.onGradeOverride(grade, ruling) }, text = "Save", enabled = ruling.isNotBlank())
            ThemeButton(onClick = summaryModel::closeGradeOverride, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
    if (state.showDownloadDialog) SummaryModal("Download photos") {
        var name by remember { mutableStateOf("") }
        OutlinedTextField(name, { name = it }, label = { Text("File name (optional)") })
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(onClick = {
                chooseDirectory()?.let { summaryModel.onDownloadPhotoFile(it + File.separator, name) }
            }, text = "Choose folder")
            ThemeButton(onClick = { summaryModel.onShowDownloadDialog(false) }, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
    // The viewer is open while photoView holds an id, and the shown photo is found by that id in
    // photosViewable.
    state.photoView?.let { shown ->
        SummaryModal("Photo") {
            val photos = state.photosViewable.orEmpty()
            // indexOfFirst gives -1 when the id is missing, which draws no image and disables both
            // arrows.
            val index = photos.indexOfFirst { it.first == shown }
            photos.getOrNull(index)?.let { Image(it.second, null, Modifier.size(480.dp)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // With three photos and the second shown, index 1 enables both arrows. At index 2,
                // Next is off, because 0 until 2 excludes 2.
                ThemeButton(onClick = { summaryModel.onShiftPhoto(photos[index - 1].first) }, text = "Previous", enabled = index > 0, filled = false)
                ThemeButton(onClick = { summaryModel.onShiftPhoto(photos[index + 1].first) }, text = "Next", enabled = index in 0 until photos.size - 1, filled = false)
                ThemeButton(onClick = SummaryComposableCloseViewedPhoto(summaryModel), text = stringResource(MR.strings.trade_in_close))
            }
        }
    }
    // Shows one message or the preview in priority order: an error first, then a frame, then the
    // absence of cameras, and otherwise a waiting text.
    if (state.showPhotoCamera) SummaryModal("Camera") {
        val preview = state.previewCamera
        when {
            state.cameraPreviewError -> Text("The camera doesn't answer.", color = Color(0xFFC62828))
            preview != null -> Image(preview, null, Modifier.size(320.dp, 240.dp))
            state.availableCameras.isEmpty() -> Text("No camera found.")
            else -> Text("Opening the camera…")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // One button per camera name. The index sent to the switch is the list position, and
            // the current camera's button is filled.
            state.availableCameras.forEachIndexed { index, name ->
                ThemeButton(
                    onClick = { scope.launch { summaryComposableSwitchCamera(summaryModel, index) } },
                    text = name,
                    filled = index == state.currentCamera,
                )
            }
        }
        state.snappedPhotos.forEach { file ->
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("${file.fileName} (${file.status.name})")
                Text("Remove", Modifier.clickable { summaryModel.onRemoveLocalFile(file) }, color = Color(0xFFC62828))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ThemeButton(onClick = summaryModel::onSnapPhoto, text = "Snap", enabled = state.previewCameraReady)
            ThemeButton(onClick = { summaryModel.uploadSnapPhotos() }, text = "Use photos", enabled = state.snappedPhotos.isNotEmpty())
            ThemeButton(onClick = summaryModel::onClosePhotoCapture, text = stringResource(MR.strings.trade_in_close), filled = false)
        }
    }
}

/** A dialog over the summary; the shade under it takes the clicks meant for the summary. */
@Composable
private fun SummaryModal(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The shade's click handler is empty and shows no ripple, and the remembered interaction
    // source keeps it stable across recompositions.
    Box(
        Modifier.fillMaxSize().background(Color(0x88000000))
            .clickable(remember { MutableInteractionSource() }, indication = null) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 720.dp).background(Color.White, RoundedCornerShape(8.dp)).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(title, fontSize = 18.sp, fontFamily = Roboto.bold)
            content()
        }
    }
}

/**
 * Gives each feed item a one-line text: comments as written, logs as an old → new pair, and any
 * type not listed as its class name, or empty when the class has no simple name.
 */
private fun describe(item: BuyBackActivityFeedItem): String = when (item) {
    is BuyBackActivityFeedItem.Comment -> item.comment
    is BuyBackActivityFeedItem.ManagerComment -> "Manager: ${item.comment}"
    is BuyBackActivityFeedItem.Photo -> item.comment
    is BuyBackActivityFeedItem.StatusLog -> "Status: ${item.previousStatus} → ${item.newStatus}"
    is BuyBackActivityFeedItem.ManagerStatusLog -> "Status set by a manager: ${item.previousStatus} → ${item.newStatus}"
    is BuyBackActivityFeedItem.ShippingDetails -> "Shipped: ${item.trackingNumber}. ${item.notes}"
    is BuyBackActivityFeedItem.SoldElseWhere -> "Sold elsewhere: ${item.soldTo}, ${item.amount.format2Decimals()}"
    is BuyBackActivityFeedItem.ManagerOverrideGrading -> "Grade: ${item.oldGrade} → ${item.newGrade}. ${item.ruling}"
    // These two are matched by equality, as single objects rather than types.
    BuyBackActivityFeedItem.Cancelled -> "Cancelled"
    BuyBackActivityFeedItem.ManagerCancelled -> "Cancelled by a manager"
    is BuyBackActivityFeedItem.ContractFiles -> "Contract"
    else -> item::class.simpleName.orEmpty()
}

/**
 * Opens a multi-select dialog and reads each chosen file fully into memory. Cancelling gives an
 * empty list.
 */
private fun chooseFiles(): List<FileData> {
    val chooser = JFileChooser().apply { isMultiSelectionEnabled = true }
    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return emptyList()
    // A typed name that is not a readable file is passed over.
    return chooser.selectedFiles.filter { it.isFile && it.canRead() }.map {
        // The last value is the size in MiB, so 3,145,728 bytes gives 3145728 / 1048576 = 3.0.
        FileData(it.name, it.path, it.readBytes(), it.extension, it.length() / (1024.0 * 1024.0))
    }
}

/**
 * Opens a save dialog prefilled with the suggested name and returns the chosen path, or null when
 * cancelled.
 */
private fun chooseFile(name: String): String? {
    val chooser = JFileChooser().apply { selectedFile = File(name) }
    return if (chooser.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null
}

/**
 * Opens a folder-only dialog and returns the folder path, or null when cancelled.
 */
private fun chooseDirectory(): String? {
    val chooser = JFileChooser().apply { fileSelectionMode = JFileChooser.DIRECTORIES_ONLY }
    return if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) chooser.selectedFile.path else null
}
