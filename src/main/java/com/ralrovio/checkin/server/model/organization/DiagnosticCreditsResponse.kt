/*
 * Result of a credit-balance call: the credit count, or error data with an optional message.
 */
package com.ralrovio.checkin.server.model.organization

sealed class DiagnosticCreditsResponse {
    data class Success(val diagnosticCredits: Int) : DiagnosticCreditsResponse()
    data class Error(val data: ErrorData? = null) : DiagnosticCreditsResponse()

    data class ErrorData(val message: String? = null)
}
