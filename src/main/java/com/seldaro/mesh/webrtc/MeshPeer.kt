package com.seldaro.mesh.webrtc

/**
 * One WebRTC peer connection with a single data channel, as MeshSignaling drives it: the SDP and
 * ICE handshake, then the channel's messages. Callbacks may come on the library's own threads.
 */
interface MeshPeer {
    /** False where this peer cannot open a data channel at all. */
    val supportsDataChannel: Boolean

    /** A locally gathered ICE candidate, to relay to the other side. */
    var onIceCandidate: ((String) -> Unit)?

    /** The connection's state by its lowercase name: "connecting", "connected", "failed", ... */
    var onStateChange: ((String) -> Unit)?

    /** The channel from [createDataChannel] has opened. */
    var onDataChannelOpen: (() -> Unit)?

    /** The other side's data channel has arrived; [send] and [onMessage] now use it. */
    var onRemoteDataChannel: (() -> Unit)?

    /** A message received on the data channel. */
    var onMessage: ((ByteArray) -> Unit)?

    fun initialize(iceServers: List<String>)

    /**
     * Must follow initialize. The consumer calls it before createOffer so that the offer includes
     * the data channel.
     */
    fun createDataChannel(label: String)

    /** Creates an offer, sets it as the local description and returns its SDP. */
    suspend fun createOffer(): String

    /** Sets [offerSdp] as the remote description, then creates, sets and returns the answer. */
    suspend fun createAnswer(offerSdp: String): String

    /**
     * isOffer gives the SDP type; once the description is set, any held candidates are applied.
     */
    suspend fun setRemoteDescription(sdp: String, isOffer: Boolean)

    /** Applies a remote candidate; one that comes before the remote description waits for it. */
    fun addIceCandidate(candidate: String)

    /**
     * Sends one message on whichever data channel is attached, local or remote.
     */
    fun send(bytes: ByteArray)

    /** Bytes queued on the data channel but not yet sent. */
    fun bufferedAmount(): Long

    /**
     * Closes the data channel, then the connection.
     */
    fun close()
}
