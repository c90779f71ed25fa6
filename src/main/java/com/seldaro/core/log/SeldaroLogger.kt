package com.seldaro.core.log

/** Writes one line a message: info to standard output, errors (with their stack trace) to standard error. */
object SeldaroLogger {
    fun i(tag: String, message: String) = println("I/$tag: $message")

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        System.err.println("E/$tag: $message")
        // The stack trace also goes to standard error, after the message line.
        throwable?.printStackTrace()
    }
}
