package com.ralrovio.tradeins.test

/**
 * Voci selezionabili del menu dei test.
 * */
enum class MenuSelection {
    /**
     * Entries use PascalCase, so valueOf needs exactly this casing.
     */
    ExternalDiagnostics,
    DeviceDiagnostics,
    CosmeticEvaluation
}
