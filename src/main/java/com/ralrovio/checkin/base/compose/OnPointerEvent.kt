package com.ralrovio.checkin.base.compose

import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent as composeOnPointerEvent

/** Calls [onEvent] for each pointer event of [eventType] (enter, exit, move, ...) over this element. */
@OptIn(ExperimentalComposeUiApi::class)
fun Modifier.onPointerEvent(eventType: PointerEventType, onEvent: AwaitPointerEventScope.(PointerEvent) -> Unit): Modifier =
    composeOnPointerEvent(eventType, onEvent = onEvent)
