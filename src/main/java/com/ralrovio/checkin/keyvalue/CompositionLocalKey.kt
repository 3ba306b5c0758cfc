package com.ralrovio.checkin.keyvalue

/**
 * A key under which a screen hands a value to the screens nested below it (see [CompositionLocalProvider]).
 * Keys are objects: `object SelectedBuyBack : CompositionLocalKey<MutableStateFlow<String?>>`.
 */
interface CompositionLocalKey<out T>
