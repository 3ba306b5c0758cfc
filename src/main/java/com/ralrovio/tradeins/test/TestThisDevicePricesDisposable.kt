/*
 * A Compose effect result for effects that need no cleanup on leave.
 */
package com.ralrovio.tradeins.test

import androidx.compose.runtime.DisposableEffectResult

class TestThisDevicePricesDisposable : DisposableEffectResult {
    override fun dispose() {
        // Nothing to release.
    }
}
