package com.seldaro.mesh.transport

/**
 * Minimal abstraction over a message-oriented data channel so the delivery logic can be
 * used and tested independently of the underlying transport.
 */
interface RawDataChannel {
    /**
     * PeerDataSession sets this in its constructor and expects every received frame here.
     */
    var onMessage: ((ByteArray) -> Unit)?
    fun send(bytes: ByteArray)

    /** Bytes queued locally but not yet handed to the transport. Used for backpressure. */
    fun bufferedAmount(): Long

    fun close()
}
