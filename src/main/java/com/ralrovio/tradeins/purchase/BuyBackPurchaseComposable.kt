/*
 * Lays out the whole purchase step of a tested trade-in as one vertically scrolling column driven
 * by the screen model's state. It covers the ID and QR header, the device and contract summary, a
 * row per photo type, payment, contract sending, factory reset, diagnostic credits, and cancel or
 * pay. Every control reads state and calls back into the model; the only thing kept locally is the
 * cancellation text. Optional sections, such as campaigns, the device confirmation alert, the
 * credits form and the cancel confirmation, appear inline when their state flags are set. File
 * picking goes through a blocking AWT file dialog, and the model is told before and after it
 * opens.
 */
package com.ralrovio.tradeins.purchase

import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.LinearProgressIndicator
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.adcentral.client.model.tradein.TradeinPaymentsTransactionTypes
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.base.format2Decimals
import com.ralrovio.checkin.base.uiControls.ThemeButton
import com.ralrovio.checkin.base.util.setTextSafely
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.tradeins.buybacks.CampaignStep
import com.ralrovio.tradeins.test.TestThisDeviceScreenModel
import dev.icerock.moko.resources.compose.stringResource
import java.awt.FileDialog
import java.awt.Frame

/**
 * The purchase of a tested trade-in: its QR code and status, the device photos, payment, contract, campaign,
 * factory reset, diagnostic credits, cancel and pay now. Dialogs show as sections below the button that opens them.
 */
@Composable
fun BuyBackPurchaseComposable(screenModel: BuyBackPurchaseScreenModel) {
    val state by screenModel.state.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The QR image is shown only once the state holds one; until then the row starts with
            // the ID.
            state.qrCode?.let { Image(it, null, Modifier.size(96.dp)) }
            Text("${stringResource(MR.strings.trade_in_id)}: ${state.buyback.uuid}", fontSize = 18.sp)
            val clipboardManager = LocalClipboardManager.current
            // The ID is put on the system clipboard in the UI layer, which owns the clipboard
            // manager, and onCopyId is called afterwards.
            ThemeButton(onClick = { setTextSafely(clipboardManager, AnnotatedString(state.buyback.uuid)); screenModel.onCopyId() }, text = stringResource(MR.strings.checkins_detail_copy_clipboard), filled = false)
            ThemeButton(onClick = screenModel::onRefresh, text = "Refresh", filled = false)
        }
        Text("${state.buyback.deviceManufacturer} ${state.buyback.deviceModel}  ${stringResource(MR.strings.purchase_price)}: ${state.acceptedPrice.format2Decimals()}")
        // The contract status is shown by its runtime class name, e.g. Sent for
        // ContractStatus.Sent.
        Text("Device: ${state.deviceConnectionState}   Contract: ${state.contractStatus::class.simpleName}")

        Text("Photos", fontSize = 18.sp)
        // Every image type except UNKNOWN__ gets a row. Picking calls openUploadDialog(type)
        // before the file dialog and openUploadDialog(null) after it, because pickFiles blocks
        // until the dialog closes. A cancelled pick uploads nothing but still clears the open
        // type.
        BuybackImageType.entries.filter { it != BuybackImageType.UNKNOWN__ }.forEach { type ->
            PhotoRow(type, state.photo(type), state.imageErrors[type].orEmpty(), type in state.isUploadingTypes,
                onPick = { screenModel.openUploadDialog(type); pickFiles(false)?.let { screenModel.onUploadImage(type, it) }; screenModel.openUploadDialog(null) },
                onRemove = { screenModel.onRemoveImage(type) })
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Additional photos: ${state.additionalPhotos.joinToString { it.name }}")
            // The same bracketing applies to additional files: the contract-file dialog flag is
            // set while the multi-select dialog is open. All picked files go to
            // onUploadContractFIle as one list.
            ThemeButton(onClick = {
                screenModel.toggleContractFileDialog(true)
                pickFiles(true)?.let(screenModel::onUploadContractFIle)
                screenModel.toggleContractFileDialog(false)
            }, text = "Add", filled = false)
        }

        Text("Payment", fontSize = 18.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Only these three transaction types are offered, and the model receives both the enum
            // name and the value.
            listOf(TradeinPaymentsTransactionTypes.CASH, TradeinPaymentsTransactionTypes.VOUCHER, TradeinPaymentsTransactionTypes.OTHER).forEach { type ->
                RadioButton(selected = state.paymentType == type, onClick = { screenModel.updatePaymentMethod(type.name, type) })
                Text(type.name)
            }
        }
        OutlinedTextField(state.paymentDetails, screenModel::updatePaymentDetails, label = { Text("Payment details") })
        // The voucher e-mail, the chosen campaign and the Campaigns button exist only for VOUCHER
        // payments.
        if (state.paymentType == TradeinPaymentsTransactionTypes.VOUCHER) {
            OutlinedTextField(state.voucherEmail, screenModel::setEmail, label = { Text("E-mail") })
            Text("Campaign: ${state.campaign?.marketingName ?: "-"}")
            ThemeButton(onClick = screenModel::onOpenDeviceCampaignsModal, text = "Campaigns", filled = false)
        }
        // The campaign section depends on showDeviceCampaigns alone, not on the payment type.
        if (state.showDeviceCampaigns) CampaignsSection(state, screenModel)

        Text("Contract", fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(state.phoneCode, screenModel::updatePhoneCode, Modifier.size(120.dp, 64.dp), label = { Text("Code") })
            OutlinedTextField(state.phoneNumber, screenModel::updatePhoneNumber, label = { Text(stringResource(MR.strings.phone_number)) })
            // The button reads Resend once the contract status is Sent, and it is enabled by the
            // model's canSendContract.
            ThemeButton(
                onClick = screenModel::onSendContract,
                text = if (state.contractStatus == BuyBackPurchaseScreenModel.ContractStatus.Sent) "Resend" else stringResource(MR.strings.send),
                enabled = state.canSendContract,
            )
        }

        Text("Factory reset", fontSize = 18.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            ThemeButton(onClick = screenModel::onFactoryReset, text = "Reset", filled = false)
            Text(state.factoryResetState.name)
            // The progress is scaled from a percentage to the 0 to 1 range the indicator takes,
            // e.g. 45 becomes 0.45.
            LinearProgressIndicator(state.factoryResetProgress / 100f)
        }
        if (state.showDeviceConfirmationAlert) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(MR.strings.follow_instructions_shown_below_begin_process))
            ThemeButton(onClick = screenModel::onHideDeviceConfirmationAlert, text = stringResource(MR.strings.got_it))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("AdCoins: ${state.actualDiagnosticCredits}")
            ThemeButton(onClick = { screenModel.onCreditsClick(true) }, text = "Buy AdCoins", filled = false)
        }
        // The credits form marks the typed amount as an error when validCredits is false and shows
        // the computed total. Send is enabled only by allowSubmitCredits.
        if (state.showCreditsModal) Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(state.diagnosticCredits, screenModel::onCreditsChange, isError = !state.validCredits,
                label = { Text(stringResource(MR.strings.diagnostic_credit_purchase_multiples)) })
            Text("${state.totalCreditsValue} ${state.adCoinsToTradeIns}")
            ThemeButton(onClick = screenModel::onRequestCredits, text = stringResource(MR.strings.send), enabled = state.allowSubmitCredits)
            ThemeButton(onClick = screenModel::onCloseCreditsModal, text = stringResource(MR.strings.back), filled = false)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            ThemeButton(onClick = screenModel::onOpenCancelDialog, text = "Cancel trade-in", isBlue = false, filled = false)
            // Pay now is disabled while the pay request is loading.
            ThemeButton(onClick = screenModel::onPayNow, text = "Pay now", enabled = !state.isLoadingPayButton)
        }
        if (state.modal == TestThisDeviceScreenModel.Dialog.Cancel) {
            // The cancellation text is remembered inside the conditional block, so it is discarded
            // whenever the cancel section closes and starts empty when reopened.
            var details by remember { mutableStateOf("") }
            Text(stringResource(MR.strings.cancel_tradein_sure))
            OutlinedTextField(details, { details = it }, label = { Text(stringResource(MR.strings.cancellation_details)) })
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                ThemeButton(onClick = { screenModel.onCancelTradeIn(details) }, text = stringResource(MR.strings.yes), isBlue = false)
                ThemeButton(onClick = screenModel::onCloseCancelDialog, text = stringResource(MR.strings.no), filled = false)
            }
        }
    }
}

/**
 * Draws one image type: the thumbnail, or a bordered placeholder showing an ellipsis while an
 * upload runs and a dash otherwise. Remove appears only with an image, and the error only when it
 * is not empty.
 */
@Composable
private fun PhotoRow(type: BuybackImageType, image: ImageBitmap?, error: String, uploading: Boolean, onPick: () -> Unit, onRemove: () -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(type.name, Modifier.size(100.dp, 24.dp))
        if (image != null) Image(image, type.name, Modifier.size(64.dp))
        else Text(if (uploading) "…" else "-", Modifier.size(64.dp).border(1.dp, Color.Gray))
        ThemeButton(onClick = onPick, text = "Upload", filled = false, width = 110.dp)
        if (image != null) ThemeButton(onClick = onRemove, text = "Remove", isBlue = false, filled = false, width = 110.dp)
        if (error.isNotEmpty()) Text(error, color = Color(0xFFC62828))
    }
}

/**
 * Walks through the campaign steps inside one bordered column; the Back button at the bottom
 * closes it from any step.
 */
@Composable
private fun CampaignsSection(state: BuyBackPurchaseScreenModel.State, screenModel: BuyBackPurchaseScreenModel) {
    Column(Modifier.border(1.dp, Color.Gray).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Any step other than STEP_2 and STEP_3 shows the searchable campaign list.
        when (state.campaignStep) {
            CampaignStep.STEP_2 -> {
                OutlinedTextField(state.campaignImei.orEmpty(), screenModel::onSetImei, label = { Text(stringResource(MR.strings.imei)) })
                OutlinedTextField(state.campaignSerialNumber.orEmpty(), screenModel::onSetSerialNumber, label = { Text(stringResource(MR.strings.checkins_device_serial_number)) })
                OutlinedTextField(state.campaignEan.orEmpty(), screenModel::onSetEan, label = { Text("EAN") })
                // campaignImeiValid is nullable: only an explicit false shows the blacklist
                // message, while null and true both show nothing.
                Text(if (state.campaignImeiValidating) "…" else if (state.campaignImeiValid == false) stringResource(MR.strings.imei_is_blacklisted) else "")
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val campaign = state.campaign
                    val validate = campaign?.imeiValidation == true || campaign?.serialNumberValidation == true
                    // The IMEI is checked when one is typed, otherwise the serial number. validate
                    // is true when the campaign demands IMEI or serial validation. For example, a
                    // campaign with only serialNumberValidation and no IMEI typed sends the serial
                    // with true.
                    ThemeButton(onClick = { screenModel.onImeiValidation(state.campaignImei ?: state.campaignSerialNumber.orEmpty(), validate) }, text = stringResource(MR.strings.check_imei))
                    ThemeButton(onClick = screenModel::onResetImei, text = "Clear", filled = false)
                    ThemeButton(onClick = { screenModel.onSetStep(CampaignStep.STEP_3) }, text = stringResource(MR.strings.trade_ins_continue))
                }
            }
            CampaignStep.STEP_3 -> {
                // Summarizes the choice: the campaign name, its superValue, and the IMEI or,
                // failing that, the serial.
                Text("${state.campaign?.marketingName.orEmpty()} ${state.campaign?.superValue ?: ""} ${state.campaignImei ?: state.campaignSerialNumber.orEmpty()}")
                ThemeButton(onClick = screenModel::onFinishDeviceCampaignsModal, text = stringResource(MR.strings.got_it))
            }
            else -> {
                OutlinedTextField(state.campaignsQuery, screenModel::onSearchCampaigns, label = { Text("Search") })
                Row { state.deviceCampaignsColumns.forEach { Text(it.title, Modifier.size(it.width, 24.dp)) } }
                state.campaigns.forEach { campaign ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Campaigns are matched by id, so the radio stays selected even if the
                        // list is reloaded with new objects.
                        RadioButton(selected = state.campaign?.id == campaign.id, onClick = { screenModel.onSelectCampaign(campaign) })
                        Text("${campaign.deviceBrand} ${campaign.deviceModel}  ${campaign.capacity}  ${campaign.superValue}  ${campaign.marketingName}")
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    ThemeButton(onClick = screenModel::onFetchMoreCampaignItems, text = "More", filled = false, enabled = state.allowFetchMoreCampaignData)
                    // Moving to STEP_2 needs a selected campaign; More is enabled by
                    // allowFetchMoreCampaignData.
                    ThemeButton(onClick = { screenModel.onSetStep(CampaignStep.STEP_2) }, text = stringResource(MR.strings.trade_ins_continue), enabled = state.campaign != null)
                }
            }
        }
        ThemeButton(onClick = screenModel::onCloseDeviceCampaignsModal, text = stringResource(MR.strings.back), filled = false)
    }
}

/**
 * Maps an image type to its state field. The when is an expression over the enum, so code will not
 * compile until each new BuybackImageType entry is added here.
 */
private fun BuyBackPurchaseScreenModel.State.photo(type: BuybackImageType): ImageBitmap? = when (type) {
    BuybackImageType.FRONT -> frontImage
    BuybackImageType.BACK -> backImage
    BuybackImageType.LEFT -> leftImage
    BuybackImageType.RIGHT -> rightImage
    BuybackImageType.BOTTOM -> bottomImage
    BuybackImageType.RECEIPT -> receiptImage
    BuybackImageType.UNKNOWN__ -> null
}

/** The files the user picks in the system file dialog; null when none. */
private fun pickFiles(multiple: Boolean): List<FileData>? {
    // The parent frame is null, and LOAD mode asks for files to open. Making the AWT dialog
    // visible blocks until the user closes it.
    val dialog = FileDialog(null as Frame?, "", FileDialog.LOAD).apply { isMultipleMode = multiple; isVisible = true }
    // A typed name that is not a readable file is passed over.
    return dialog.files.filter { it.isFile && it.canRead() }.map {
        // The whole file is read into memory, and the size in MB divides bytes by 1048576, e.g.
        // 3145728 bytes gives 3.0. If no readable file is picked, the result is null.
        FileData(name = it.name, path = it.path, content = it.readBytes(), extension = it.extension, sizeMb = it.length() / 1048576.0)
    }.ifEmpty { null }
}
