/*
 * Messages the server pushes to a store. The buy-back branch covers a contract being sent, seen
 * and approved, and each message names its buy-back by uuid.
 */
package com.ralrovio.checkin.server.model.push

/** A message that the server pushes to a store. */
sealed class StorePushMessage {
    sealed class BuyBackPushMessage : StorePushMessage() {
        /**
         * The uuid is declared abstract here, so a handler can read it after matching only
         * BuyBackPushMessage.
         */
        abstract val buybackUuid: String

        data class SentContract(override val buybackUuid: String) : BuyBackPushMessage()
        data class SeenContract(override val buybackUuid: String) : BuyBackPushMessage()
        data class ApprovedContract(override val buybackUuid: String) : BuyBackPushMessage()
    }
}
