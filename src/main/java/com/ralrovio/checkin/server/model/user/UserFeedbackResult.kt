/*
 * Outcome of sending feedback: success with no data, or an error with an optional message.
 */
package com.ralrovio.checkin.server.model.user

sealed class UserFeedbackResult {
    data object Success : UserFeedbackResult()
    data class Error(val message: String? = null) : UserFeedbackResult()
}
