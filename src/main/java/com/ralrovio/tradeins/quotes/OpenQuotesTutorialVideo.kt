/*
 * Opens the quotes tutorial video in the desktop's default browser.
 */
package com.ralrovio.tradeins.quotes

import java.awt.Desktop
import java.net.URI

internal fun openQuotesTutorialVideo() {
    Desktop
        .getDesktop()
        .browse(URI("https://videos.example/quotes-tutorial"))
}
