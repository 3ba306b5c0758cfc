// Stands in for the program's coroutines helper library: launches on the named dispatchers.
package com.ralrovio.coroutines

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun CoroutineScope.launchDefault(block: suspend CoroutineScope.() -> Unit): Job =
    launch(Dispatchers.Default, block = block)

@JvmName("launchDefaultIn")
fun launchDefault(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchDefault(block)

fun CoroutineScope.launchIO(block: suspend CoroutineScope.() -> Unit): Job =
    launch(Dispatchers.IO, block = block)

@JvmName("launchIOIn")
fun launchIO(scope: CoroutineScope, block: suspend CoroutineScope.() -> Unit): Job =
    scope.launchIO(block)
/** Rethrows a cancellation, so that a catch-all does not keep a cancelled coroutine running. */
fun Throwable.throwIfCancellation() {
    if (this is kotlinx.coroutines.CancellationException) throw this
}

/** Runs [block] on the IO threads (Dispatchers.IO). */
suspend fun <T> withIOContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.IO, block)

/** Runs [block] on the UI thread (Dispatchers.Main). */
suspend fun <T> withUIContext(block: suspend CoroutineScope.() -> T): T = withContext(Dispatchers.Main, block)
