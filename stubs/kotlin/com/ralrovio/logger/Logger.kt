// Stands in for the program's logging library: writes to the standard error stream.
package com.ralrovio.logger

import kotlin.reflect.KClass

class Logger(private val owner: KClass<*>? = null) {
    fun i(message: Any?) =
        System.err.println("I ${owner?.simpleName ?: ""}: ${if (message is Throwable) message.stackTraceToString() else message}")
}

/** The program's shared logger. */
val logger = Logger()
