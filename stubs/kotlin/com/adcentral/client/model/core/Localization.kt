// Stands in for the AdCentral server's API model.
package com.adcentral.client.model.core

import com.ralrovio.checkin.server.model.diagnostic.DiagnosticCreditsCurrency

/** The markets the server serves, with the currency that diagnostic credits are sold in. */
enum class Localization(val currency: DiagnosticCreditsCurrency) {
    USD(DiagnosticCreditsCurrency.USD),
    EUR(DiagnosticCreditsCurrency.EUR),
    GBP(DiagnosticCreditsCurrency.GBP),
}
