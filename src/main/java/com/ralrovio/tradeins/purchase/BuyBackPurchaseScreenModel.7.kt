package com.ralrovio.tradeins.purchase

import cafe.adriel.voyager.core.model.StateScreenModel
import com.adcentral.client.model.tradeins.ContractFile
import com.ralrovio.checkin.model.NotificationType

class BuyBackPurchaseScreenModel(
    private val repository: ITradeinsRepository = tradeinsRepository,
) : StateScreenModel<BuyBackPurchaseScreenModel.State>(State()) {

    data class State(
        val payments: List<TriangulationPayment> = emptyList(),
        val paymentReportSaved: Boolean = false,

        val contractStatus: ContractStatus = ContractStatus.Idle,
        val showPaymentMethodSheet: Boolean = false,
        val showPaymentConfirmationSheet: Boolean = false,
        val buyBackWorkTicketId: Long? = null,

        val signedContractFiles: List<ContractFile> = emptyList(),
        val showContractPreviewDialog: Boolean = false,
        val previewingContractFile: ContractFile? = null,
        val showContractZoomDialog: Boolean = false,
        val zoomingContractFile: ContractFile? = null
    ) {
        /**
         * True only for Signed; Sent and Seen both count as no contract.
         */
        val hasContract get() = contractStatus is ContractStatus.Signed
        /**
         * Null, not an empty list, whenever the status is not Signed.
         */
        val contractFile get() = (contractStatus as? ContractStatus.Signed)?.files
    }

    /**
     * Only Signed carries files, so moving to Seen drops them from contractFile;
     * signedContractFiles in State is held separately and is unaffected.
     */
    sealed class ContractStatus {
        data object Idle : ContractStatus()
        data object Sent : ContractStatus()
        data class Signed(val files: List<ContractFile>) : ContractStatus()
        data object Seen : ContractStatus()
    }

    sealed class Events {
        data object OnPayNow : Events()
        /**
         * Type defaults to SUCCESS, so failures must pass their type explicitly.
         */
        data class Notification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        data class GlobalNotification(
            val title: String,
            val message: String,
            val type: NotificationType = NotificationType.SUCCESS
        ) : Events()

        data object OnCancel : Events()
    }

}
