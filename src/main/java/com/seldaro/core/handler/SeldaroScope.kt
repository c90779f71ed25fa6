package com.seldaro.core.handler

import com.seldaro.core.log.SeldaroLogger
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * A CoroutineExceptionHandler only sees failures that reach a root or supervised coroutine.
 */
object SeldaroScope {
    /** Logs a coroutine's uncaught failure under [name] instead of letting it reach the thread. */
    fun loggingExceptionHandler(name: String) = CoroutineExceptionHandler { _, t ->
        SeldaroLogger.e(name, "uncaught failure: ${t.message}", t)
    }
}
