package com.ralrovio.tradeins.purchase

/** Delegates execution of an external diagnostic test to the screen model. */
class ExternalDiagnosticTestRunner(
    private val model: BuyBackPurchaseScreenModel,
    private val udid: String
) {
    /** Runs the external diagnostic test for the configured [udid]. */
    suspend fun run() {
        // Suspends until the model call returns; its exceptions reach the caller.
        model.getExternalDiagnosticTest(udid)
    }
}
