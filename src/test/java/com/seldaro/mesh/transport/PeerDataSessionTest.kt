/*
 * Tests PeerDataSession over an in-memory channel pair. A message over maxMessageSize is split and
 * reassembled. A send buffer stuck at the high-water mark fails the send after its wait limit.
 */
package com.seldaro.mesh.transport

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class PeerDataSessionTest {
    /** One end of an in-memory pair: what it sends arrives at [other]. */
    private class MemoryChannel(private val buffered: Long = 0) : RawDataChannel {
        lateinit var other: MemoryChannel
        var sent = 0
        override var onMessage: ((ByteArray) -> Unit)? = null
        /**
         * Delivers synchronously to the other end's handler on the sender's thread.
         */
        override fun send(bytes: ByteArray) { sent++; other.onMessage?.invoke(bytes) }
        override fun bufferedAmount() = buffered
        override fun close() = Unit
    }

    @Test
    fun `a message larger than maxMessageSize arrives whole`() = runBlocking {
        val a = MemoryChannel()
        val b = MemoryChannel().also { it.other = a; a.other = it }
        // A 64-byte limit forces the 1,000-byte message into several sends.
        val sender = PeerDataSession(a, maxMessageSize = 64)
        val receiver = PeerDataSession(b, maxMessageSize = 64)
        val message = ByteArray(1_000) { it.toByte() }
        sender.send(message)
        assertTrue(a.sent > 1)
        assertArrayEquals(message, withTimeout(1_000) { receiver.inbound.first() })
    }

    @Test
    fun `a send buffer that never drains fails the send after maxBackpressureWaitMs`() = runBlocking {
        // The buffered amount stays at the high-water mark, so every send must wait for it to
        // drain.
        val a = MemoryChannel(buffered = PeerDataSession.DEFAULT_HIGH_WATER_MARK)
        a.other = MemoryChannel()
        val session = PeerDataSession(a, backpressurePollMs = 10, maxBackpressureWaitMs = 50)
        // Nested runBlocking because assertThrows takes a non-suspending lambda.
        assertThrows<IllegalStateException> { runBlocking { session.send(byteArrayOf(1)) } }
        // No bytes went out once the wait gave up.
        assertTrue(a.sent == 0)
    }
}
