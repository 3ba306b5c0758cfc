package com.ralrovio.checkin.base

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator

/** Pushes [screens] in turn, the last one on top. */
fun Navigator.push(vararg screens: Screen) = push(screens.toList())
