/*
 * Draws a bare single-line field with a hint, sized by padding rather than by an explicit height.
 * The caller owns the text and receives every change and every focus change.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** A one-line text field with a grey hint while empty; [heightDp] is its vertical padding. */
@Composable
fun CustomTextField(
    text: String,
    onChanged: (String) -> Unit,
    heightDp: Float,
    readOnly: Boolean = false,
    hintText: String = "",
    onFocusChanged: (FocusState) -> Unit = {},
) {
    // Typing calls onChanged but shows nothing new until the caller passes the new text back.
    // readOnly still allows focus and selection.
    BasicTextField(
        value = text,
        onValueChange = onChanged,
        readOnly = readOnly,
        singleLine = true,
        textStyle = TextStyle(color = Color(0xFF434343), fontSize = 16.sp),
        modifier = Modifier.fillMaxWidth().onFocusChanged(onFocusChanged),
        decorationBox = { field ->
            Box(Modifier.padding(vertical = heightDp.dp)) {
                // The hint sits in the same Box under the field. It is drawn only while text is
                // empty and disappears at the first character.
                if (text.isEmpty()) Text(hintText, color = Color(0xFF9E9E9E), fontSize = 16.sp)
                field()
            }
        },
    )
}
