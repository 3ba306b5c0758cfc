// Stands in for the AdCentral server's user API: answers from the in-memory AdCentralServer.
package com.adcentral.server

import com.ralrovio.checkin.repository.user.UserRepository
import com.ralrovio.checkin.server.model.user.UserFeedbackResult

class InMemoryUserRepository(private val server: AdCentralServer) : UserRepository {
    override suspend fun createUserFeedback(storeId: Int, message: String): UserFeedbackResult = synchronized(server) {
        if (server.stores.none { it.id == storeId } || message.isBlank()) return UserFeedbackResult.Error("Feedback not saved")
        server.userFeedback.add(storeId to message)
        UserFeedbackResult.Success
    }
}
