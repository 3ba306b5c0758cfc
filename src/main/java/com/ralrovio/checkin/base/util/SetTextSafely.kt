/*
 * Wraps the clipboard write so that an IllegalStateException is swallowed; any other exception
 * still reaches the caller.
 */
package com.ralrovio.checkin.base.util

import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString

/** Puts [text] on the clipboard; a clipboard that another program holds just leaves it unchanged. */
@Suppress("DEPRECATION")
fun setTextSafely(clipboardManager: ClipboardManager, text: AnnotatedString) {
    try {
        clipboardManager.setText(text)
    } catch (e: IllegalStateException) {
        // The system clipboard is busy or missing (no display)
    }
}
