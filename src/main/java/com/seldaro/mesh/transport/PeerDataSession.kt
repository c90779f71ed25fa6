package com.seldaro.mesh.transport

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Ordered message delivery over a [RawDataChannel]. Payloads larger than [maxMessageSize]
 * are chunked; chunks are assumed to arrive in order, so reassembly is a simple
 * accumulate-until-last per logical message.
 *
 * Frame: messageId(8) | chunkIndex(4) | isLast(1) | payload.
 *
 * Backpressure / flow control: before each chunk send we check
 * [RawDataChannel.bufferedAmount]. If it has reached the high-water mark we poll until it
 * drains to the low-water mark. A peer that never drains raises rather than hanging
 * forever. Sends are serialized by a mutex so concurrent callers never interleave frames.
 */
class PeerDataSession(
    private val channel: RawDataChannel,
    private val maxMessageSize: Int = DEFAULT_MAX_MESSAGE_SIZE,
    private val highWaterMark: Long = DEFAULT_HIGH_WATER_MARK,
    private val lowWaterMark: Long = DEFAULT_LOW_WATER_MARK,
    private val backpressurePollMs: Long = DEFAULT_BACKPRESSURE_POLL_MS,
    private val maxBackpressureWaitMs: Long = DEFAULT_MAX_BACKPRESSURE_WAIT_MS,
) {
    private val inboundChannel = Channel<ByteArray>(Channel.UNLIMITED)
    val inbound: Flow<ByteArray> = inboundChannel.receiveAsFlow()
    private val sendMutex = Mutex()
    private var nextMessageId = 0L

    // messageId -> chunks received so far
    private val pending = mutableMapOf<Long, MutableList<ByteArray>>()

    init {
        // The chunk payload is maxMessageSize minus the 13-byte header, so this keeps it at least
        // 1 byte; with 0 the send loop would never advance.
        require(maxMessageSize > HEADER_SIZE) { "maxMessageSize must exceed header size ($HEADER_SIZE)" }
        // This replaces any handler already set on the channel; incoming frames go straight to
        // onFrame.
        channel.onMessage = { frame -> onFrame(frame) }
    }

    /**
     * The lock is released even if awaitBackpressure throws, so a stalled peer does not block
     * later senders.
     */
    suspend fun send(message: ByteArray) = sendMutex.withLock {
        val messageId = nextMessageId++
        val chunkPayload = maxMessageSize - HEADER_SIZE
        // An empty message still sends one header-only frame marked last, so the receiver emits an
        // empty array.
        if (message.isEmpty()) {
            awaitBackpressure()
            channel.send(frame(messageId, 0, isLast = true, source = message, from = 0, to = 0))
            return@withLock
        }
        var offset = 0
        var chunkIndex = 0
        while (offset < message.size) {
            // With the default 16384-byte limit each chunk carries 16371 bytes, so a 40000-byte
            // message goes out as 16371, 16371 and 7258 bytes at indices 0 to 2.
            val end = minOf(offset + chunkPayload, message.size)
            val isLast = end == message.size
            awaitBackpressure()
            channel.send(frame(messageId, chunkIndex, isLast, message, offset, end))
            offset = end
            chunkIndex++
        }
    }

    fun close() {
        channel.close()
        inboundChannel.close()
    }

    /** Once the send buffer reaches [highWaterMark], suspend until it drains to [lowWaterMark]. */
    private suspend fun awaitBackpressure() {
        // Waiting starts only at or above the high mark, then continues until the buffer is at or
        // below the low mark.
        if (channel.bufferedAmount() < highWaterMark) return
        var waitedMs = 0L
        while (channel.bufferedAmount() > lowWaterMark) {
            // With the defaults this allows 30000 / 16 = 1875 polls before failing.
            if (waitedMs >= maxBackpressureWaitMs) {
                error("peer stalled: send buffer above ${lowWaterMark}B for ${waitedMs}ms")
            }
            delay(backpressurePollMs)
            waitedMs += backpressurePollMs
        }
    }

    private fun onFrame(raw: ByteArray) {
        // Frames shorter than the header are dropped.
        if (raw.size < HEADER_SIZE) return
        val messageId = readLong(raw, 0)
        val isLast = (raw[12].toInt() and 1) == 1
        val payload = raw.copyOfRange(HEADER_SIZE, raw.size)
        // Sends are serialized and chunks arrive in order, so a new messageId means any
        // earlier partial message will never be completed.
        if (!pending.containsKey(messageId)) pending.clear()
        val parts = pending.getOrPut(messageId) { mutableListOf() }
        parts.add(payload)
        if (isLast) {
            pending.remove(messageId)
            // The inbound channel is unlimited, so this never drops data while the session is
            // open; after close it fails without throwing.
            inboundChannel.trySend(concat(parts))
        }
    }

    private fun frame(messageId: Long, index: Int, isLast: Boolean, source: ByteArray, from: Int, to: Int): ByteArray {
        val payloadLen = to - from
        val out = ByteArray(HEADER_SIZE + payloadLen)
        writeLong(out, 0, messageId)
        writeInt(out, 8, index)
        out[12] = if (isLast) 1 else 0
        if (payloadLen > 0) source.copyInto(out, HEADER_SIZE, from, to)
        return out
    }

    private fun concat(chunks: List<ByteArray>): ByteArray {
        val total = chunks.sumOf { it.size }
        val out = ByteArray(total)
        var pos = 0
        for (chunk in chunks) {
            chunk.copyInto(out, pos)
            pos += chunk.size
        }
        return out
    }

    private fun writeLong(buf: ByteArray, offset: Int, value: Long) {
        for (i in 0 until 8) buf[offset + i] = ((value ushr (8 * (7 - i))) and 0xFF).toByte()
    }

    private fun writeInt(buf: ByteArray, offset: Int, value: Int) {
        for (i in 0 until 4) buf[offset + i] = ((value ushr (8 * (3 - i))) and 0xFF).toByte()
    }

    private fun readLong(buf: ByteArray, offset: Int): Long {
        var v = 0L
        // Masking with 0xFF stops sign extension of negative bytes.
        for (i in 0 until 8) v = (v shl 8) or (buf[offset + i].toLong() and 0xFF)
        return v
    }

    companion object {
        const val HEADER_SIZE = 13
        const val DEFAULT_MAX_MESSAGE_SIZE = 16 * 1024

        /** Pause sending once this many bytes are queued locally (1 MiB). */
        const val DEFAULT_HIGH_WATER_MARK = 1L * 1024 * 1024

        /** Resume sending once the queue drains to this (256 KiB). */
        const val DEFAULT_LOW_WATER_MARK = 256L * 1024

        private const val DEFAULT_BACKPRESSURE_POLL_MS = 16L

        /** Give up if the queue never drains within this window so a dead peer can't hang us. */
        const val DEFAULT_MAX_BACKPRESSURE_WAIT_MS = 30_000L
    }
}
