/*
 * Draws an image button whose picture can change on hover and which can show a tooltip. One
 * interaction source feeds both the hover state and the button, so the image follows the pointer.
 * When disabled, the button ignores clicks and its image is dimmed rather than hidden. The tint is
 * painted behind the button in a rounded shape.
 */
package com.ralrovio.checkin.base.uiControls

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.ralrovio.checkin.base.compose.svgResource

/**
 * A button that shows the image [icon] on a [tint] background, [hoverIcon] while the pointer is over it
 * (if [hoverEnabled]), and [tooltip] after a short hover.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun IconButtonUI(
    onClick: () -> Unit,
    icon: String,
    hoverIcon: String = icon,
    hoverEnabled: Boolean = false,
    tint: Color = Color.Transparent,
    iconWidth: Dp = 24.dp,
    iconHeight: Dp = 24.dp,
    tooltip: String? = null,
    isEnabled: Boolean = true,
) {
    // The interaction source is remembered so hover tracking survives recomposition. It is shared
    // with IconButton and hoverable, so both report into the same source.
    val interactionSource = remember { MutableInteractionSource() }
    // hovered becomes true on pointer enter and false on exit, and it triggers recomposition to
    // swap the image.
    val hovered by interactionSource.collectIsHoveredAsState()
    // When tooltip is null, the tooltip lambda draws nothing, so hovering shows no box.
    TooltipArea(tooltip = {
        tooltip?.let { Text(it, color = Color.White, modifier = Modifier.background(Color(0xFF424242), RoundedCornerShape(4.dp)).padding(6.dp)) }
    }) {
        // The enabled flag is passed to IconButton, so a disabled button does not call onClick.
        IconButton(
            onClick = onClick,
            enabled = isEnabled,
            interactionSource = interactionSource,
            modifier = Modifier.background(tint, RoundedCornerShape(4.dp)).hoverable(interactionSource),
        ) {
            // A disabled button draws its image at 40 percent opacity; an enabled one draws it
            // fully opaque.
            Box(Modifier.alpha(if (isEnabled) 1f else 0.4f)) {
                // The hover image is used only when hoverEnabled and hovered are both true.
                // Because hoverIcon defaults to icon, enabling hover alone changes nothing.
                Image(svgResource(if (hoverEnabled && hovered) hoverIcon else icon), null, Modifier.size(iconWidth, iconHeight))
            }
        }
    }
}
