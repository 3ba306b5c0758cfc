/*
 * Prices diagnostic credits per currency and gives each currency a display label.
 */
package com.ralrovio.checkin.server.model.diagnostic

/** The currencies that diagnostic credits (AdCoins) are priced in, with the price of one credit. */
enum class DiagnosticCreditsCurrency(private val creditValue: Double, private val label: String) {
    USD(1.0, "USD"),
    EUR(1.0, "EUR"),
    GBP(0.9, "GBP"),
    ADC(1.0, "ADC"),
    /**
     * FIXED_PRICE has the label "USD", so getCurrencyName gives the same text for it as for USD.
     */
    FIXED_PRICE(1.0, "USD");

    companion object {
        /**
         * Both lookups read the private constructor values, which cannot be reached from outside
         * the enum any other way.
         */
        fun getCurrencyValue(currency: DiagnosticCreditsCurrency): Double = currency.creditValue

        fun getCurrencyName(currency: DiagnosticCreditsCurrency): String = currency.label
    }
}
