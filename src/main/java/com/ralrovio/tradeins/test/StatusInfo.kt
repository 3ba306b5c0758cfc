package com.ralrovio.tradeins.test

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralrovio.checkin.base.compose.svgResource
import kotlinx.coroutines.launch

/**
 * A status badge: its icon, then its text in [color]. With [showGradeOverride], a grade-override button follows,
 * which lights up for a moment and then calls [onGradeOverride].
 */
@Composable
internal fun StatusInfo(
    icon: StatusIcon,
    text: String,
    color: Color,
    bold: Boolean,
    iconSpacing: TextUnit,
    showGradeOverride: Boolean,
    onGradeOverride: (() -> Unit)?,
) {
    val scope = rememberCoroutineScope()
    Row(verticalAlignment = Alignment.CenterVertically) {
        when (icon) {
            StatusIcon.CHECKMARK -> Image(svgResource("icons/tick-green.svg"), null, Modifier.size(16.dp))
            StatusIcon.ISSUE -> Image(svgResource("icons/circle-cross-red.svg"), null, Modifier.size(16.dp))
            StatusIcon.WARNING -> Box(Modifier.size(16.dp).background(color, CircleShape))
            StatusIcon.NOT_APPLY -> Box(Modifier.size(16.dp).background(Color(0xFFBDBDBD), CircleShape))
            StatusIcon.LOADING -> LoadingDots(color)
        }
        Text(
            text,
            Modifier.padding(start = with(LocalDensity.current) { iconSpacing.toDp() }),
            color = color,
            fontSize = 14.sp,
            fontWeight = if (bold) FontWeight.Bold else null,
        )
        if (showGradeOverride) {
            val background = remember { mutableStateOf(Color.White) }
            val textColor = remember { mutableStateOf(Color(0xFF6D6900)) }
            val overrideIcon = remember { mutableStateOf("icons/grading-override.svg") }
            Row(
                Modifier.padding(start = 12.dp).background(background.value, RoundedCornerShape(6.dp))
                    .clickable { scope.launch { animateGradeOverrideHover(background, textColor, overrideIcon, onGradeOverride) } }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(svgResource(overrideIcon.value), null, Modifier.size(14.dp))
                Text("Grade", Modifier.padding(start = 4.dp), color = textColor.value, fontSize = 12.sp)
            }
        }
    }
}

/** Three dots; each in turn grows while the one before it shrinks, while something is loading. */
@Composable
internal fun LoadingDots(color: Color) {
    val density = LocalDensity.current
    val small = with(density) { 4.dp.toPx() }
    val large = with(density) { 8.dp.toPx() }
    val dots = remember { List(3) { Animatable(small) } }
    val current = remember { mutableStateOf(0) }
    LaunchedEffect(Unit) {
        while (true) {
            val next = (current.value + 1) % dots.size
            expandNextDot(dots[current.value], small, 300, dots[next], large, 300, next, current)
        }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        dots.forEach { dot ->
            Box(Modifier.size(with(density) { dot.value.toDp() }).background(color, CircleShape))
        }
    }
}
