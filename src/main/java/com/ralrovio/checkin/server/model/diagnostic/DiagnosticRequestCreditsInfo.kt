package com.ralrovio.checkin.server.model.diagnostic

/** A store's request to buy diagnostic credits (AdCoins). */
data class DiagnosticRequestCreditsInfo(
    val userId: String,
    val storeId: Int?,
    val organizationId: Int,
    val userFullName: String,
    val userEmail: String,
    val storeEmail: String?,
    val diagnosticCredits: String,
    val totalCreditsValue: String,
    val storeName: String,
)
