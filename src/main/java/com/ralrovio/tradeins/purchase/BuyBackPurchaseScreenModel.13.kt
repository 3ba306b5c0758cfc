package com.ralrovio.tradeins.purchase

import androidx.compose.runtime.internal.StabilityInferred
import cafe.adriel.voyager.core.model.StateScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.adcentral.client.model.tradeins.BuybackImageType
import com.adcentral.localization.MR
import com.ralrovio.checkin.model.NotificationType
import com.ralrovio.checkin.repository.tradeins.TradeInsRepository
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency
import com.ralrovio.checkin.server.model.diagnostic.DiagnosticRequestCreditsInfo
import com.ralrovio.checkin.server.model.utils.FileData
import com.ralrovio.coroutines.launchDefault
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.update

@StabilityInferred(parameters = 0)
class BuyBackPurchaseScreenModel(tradeInsRepository: TradeInsRepository) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {

 internal val tradeInsRepository: TradeInsRepository = tradeInsRepository
 internal val eventsMutableFlow : MutableSharedFlow<Events> = MutableSharedFlow()
 /**
  * Returns true only when the file passes both the extension check and the 5 MB limit; the error
  * for this image type is stored in state either way.
  */
 fun verifyFilesUploading(file: FileData, type: BuybackImageType): Boolean {
  val imageErrorsMap = state.value.imageErrors.toMutableMap()
  // Clears any earlier error for this type, so a valid file removes a stale message.
  imageErrorsMap[type] = ""
  if (!state.value.allowedExtensions.contains(file.extension)) imageErrorsMap[type] = "${file.name} \n${MR.strings.please_use_image_formats.localized()}"
  // A size error replaces an extension error for the same image
  if (file.sizeMb > 5.0) imageErrorsMap[type] = "${file.name} \n${MR.strings.file_size_exceeds.localized(format = arrayOf("5MB"))}"
  mutableState.update { it.copy(imageErrors = imageErrorsMap) }
  return imageErrorsMap[type].isNullOrEmpty()
 }
 fun toggleContractFileDialog(open : Boolean) {
  mutableState.update { it.copy(isAddContractDialogShowing = open) }
  openUploadDialog(null)
 }

 fun onUploadContractFIle(files: List<FileData>){
  screenModelScope.launchDefault {
   // At most 4 additional photos are kept; the surplus is reported to the user
   val actualAdditionalPhotos = state.value.additionalPhotos.toMutableList()
   // Free slots out of 4. With 3 photos kept and 3 files picked, there is 1 slot and 2 files are
   // reported as not uploaded.
   val maxNumberOfFiles = 4 - actualAdditionalPhotos.size
   val numberOfFilesNotUploaded = files.size - maxNumberOfFiles

   if(numberOfFilesNotUploaded>0){
    eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(),
     MR.plurals.error_uploading_more_than_4_photos.localized(numberOfFilesNotUploaded,format = arrayOf(numberOfFilesNotUploaded)) , NotificationType.ERROR))
   }

   // With no free slot, state is left unchanged.
   if(maxNumberOfFiles==0){
    return@launchDefault
   }

   // The first files in the list fill the free slots. A file rejected below does not let a dropped
   // file take its place.
   val filteredFiles = if(files.size > maxNumberOfFiles) files.take(maxNumberOfFiles) else files

   filteredFiles.forEach{
    val isAllowedExtension = state.value.allowedExtensions.contains(it.extension)
    // This limit is 2 MB, stricter than the 5 MB used in verifyFilesUploading.
    val isLessThan2Mb = it.sizeMb <= 2.0

    if(isAllowedExtension && isLessThan2Mb) {
     actualAdditionalPhotos.add(it)
    }else{
     val errorMsg = if(!isAllowedExtension) MR.strings.please_use_image_formats.localized()
     else MR.strings.file_size_exceeds.localized(format = arrayOf("2MB"))
     eventsMutableFlow.emit(Events.Notification(MR.strings.unexpected_error.localized(), errorMsg , NotificationType.ERROR))
    }
   }
   // Writes the list copied when the coroutine started, so photos added to state meanwhile are
   // overwritten.
   mutableState.update { it.copy(additionalPhotos = actualAdditionalPhotos.toList()) }
  }
 }

 fun onCreditsClick(open: Boolean){
  mutableState.update { it.copy(isCreditsDialogShowing = open) }
 }

 fun onCloseCreditsModal(){
  mutableState.update { it.copy(isCreditsDialogShowing = false, diagnosticCredits = "", adCentralCreditPrice = DiagnosticCreditsCurrency.getCurrencyValue(DiagnosticCreditsCurrency.USD), isCreditsAmountValid = true, totalCreditsValue = "USD 0.00", selectedCurrency = DiagnosticCreditsCurrency.USD, showNotification = false, isCreditsRequestSent = false) }
 }

 fun onRequestCredits(){
  if(areCreditsValid()){
   mutableState.update { it.copy(isCreditsDialogShowing = false, isCreditsRequestSent = true) }
   screenModelScope.launchDefault {
    // The request reads state when the coroutine runs, not when the button was pressed.
    tradeInsRepository.requestAdCentralCredits(DiagnosticRequestCreditsInfo(state.value.user.id,
     state.value.store.verifiedId(),
     state.value.store.organizationId,
     "${state.value.user.firstName} ${state.value.user.lastName}",
     state.value.user.email,
     state.value.store.email,
     state.value.diagnosticCredits,
     state.value.totalCreditsValue,
     state.value.store.name))
   }
  }else{
   mutableState.update { it.copy(isCreditsAmountValid = false) }
  }
 }
}
