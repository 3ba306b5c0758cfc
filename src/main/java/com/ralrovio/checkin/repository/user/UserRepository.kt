/*
 * Declares the suspend call that sends one store's feedback message.
 */
package com.ralrovio.checkin.repository.user

import com.ralrovio.checkin.server.model.user.UserFeedbackResult

interface UserRepository {
    suspend fun createUserFeedback(storeId: Int, message: String): UserFeedbackResult
}
