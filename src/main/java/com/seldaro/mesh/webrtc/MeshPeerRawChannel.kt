package com.seldaro.mesh.webrtc

import com.seldaro.mesh.transport.RawDataChannel

/** The [RawDataChannel] that a PeerDataSession runs over: the data channel of [peer]. */
class MeshPeerRawChannel(private val peer: MeshPeer) : RawDataChannel {
    /**
     * Reads and writes the peer's own handler, so setting it here replaces any handler already on
     * the peer.
     */
    override var onMessage: ((ByteArray) -> Unit)?
        get() = peer.onMessage
        set(value) { peer.onMessage = value }

    override fun send(bytes: ByteArray) = peer.send(bytes)

    override fun bufferedAmount(): Long = peer.bufferedAmount()

    /** Stops reading; the channel itself closes with the peer. */
    override fun close() {
        peer.onMessage = null
    }
}
