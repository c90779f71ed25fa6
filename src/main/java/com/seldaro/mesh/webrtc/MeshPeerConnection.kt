/*
 * Implements MeshPeer over webrtc-java, turning native observers into the callback properties and
 * asynchronous SDP calls into suspending functions. initialize must run first, because the other
 * methods dereference the connection with !!. The offering side calls createDataChannel and then
 * createOffer. The answering side receives its channel in onDataChannel. Either way, attach makes
 * it the channel that send, bufferedAmount and close use. Remote candidates that arrive before the
 * remote description wait in a locked queue, which setRemoteDescription flushes.
 */
package com.seldaro.mesh.webrtc

import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCDataChannel
import dev.onvoid.webrtc.RTCDataChannelBuffer
import dev.onvoid.webrtc.RTCDataChannelInit
import dev.onvoid.webrtc.RTCDataChannelObserver
import dev.onvoid.webrtc.RTCDataChannelState
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceServer
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCPeerConnectionState
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import java.nio.ByteBuffer
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * A real WebRTC peer connection over webrtc-java, with one ordered, reliable data channel whose
 * messages are binary. A candidate travels as "sdpMid sdpMLineIndex candidate-line".
 */
class MeshPeerConnection : MeshPeer {
    private var connection: RTCPeerConnection? = null
    /**
     * Set by attach from either side; send throws until a channel is attached, while
     * bufferedAmount reports 0 and close skips it.
     */
    private var dataChannel: RTCDataChannel? = null

    // Remote candidates held until the remote description is set; guarded by itself.
    private val pendingCandidates = mutableListOf<RTCIceCandidate>()
    /**
     * Read and written only under the pendingCandidates lock, so each candidate is either queued
     * before the flush or applied directly, never dropped in between.
     */
    private var remoteDescriptionSet = false

    /**
     * False when the native factory failed to load; initialize would then throw on factory!!.
     */
    override val supportsDataChannel: Boolean get() = factory != null
    override var onIceCandidate: ((String) -> Unit)? = null
    override var onStateChange: ((String) -> Unit)? = null
    override var onDataChannelOpen: (() -> Unit)? = null
    override var onRemoteDataChannel: (() -> Unit)? = null
    override var onMessage: ((ByteArray) -> Unit)? = null

    override fun initialize(iceServers: List<String>) {
        val config = RTCConfiguration()
        config.iceServers = listOf(RTCIceServer().apply { urls = iceServers })
        connection = factory!!.createPeerConnection(config, object : PeerConnectionObserver {
            override fun onIceCandidate(candidate: RTCIceCandidate) {
                // Spaces separate the three parts; addIceCandidate splits with limit 3, so spaces
                // inside the candidate line stay in the last part.
                onIceCandidate?.invoke("${candidate.sdpMid} ${candidate.sdpMLineIndex} ${candidate.sdp}")
            }

            override fun onConnectionChange(state: RTCPeerConnectionState) {
                onStateChange?.invoke(state.name.lowercase())
            }

            override fun onDataChannel(dataChannel: RTCDataChannel) {
                // The remote channel becomes dataChannel before the callback, so send already
                // works inside onRemoteDataChannel.
                attach(dataChannel)
                onRemoteDataChannel?.invoke()
            }
        })
    }

    override fun createDataChannel(label: String) {
        attach(connection!!.createDataChannel(label, RTCDataChannelInit()))
    }

    private fun attach(channel: RTCDataChannel) {
        dataChannel = channel
        channel.registerObserver(object : RTCDataChannelObserver {
            override fun onBufferedAmountChange(previousAmount: Long) = Unit

            override fun onStateChange() {
                if (channel.state == RTCDataChannelState.OPEN) onDataChannelOpen?.invoke()
            }

            override fun onMessage(buffer: RTCDataChannelBuffer) {
                // Takes the bytes from the buffer's position to its limit into a new array for the
                // handler.
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                onMessage?.invoke(bytes)
            }
        })
    }

    override suspend fun createOffer(): String =
        setLocal(create { connection!!.createOffer(RTCOfferOptions(), it) })

    override suspend fun createAnswer(offerSdp: String): String {
        // The offer must be the remote description before an answer can be created; this call also
        // flushes any queued candidates.
        setRemoteDescription(offerSdp, isOffer = true)
        return setLocal(create { connection!!.createAnswer(RTCAnswerOptions(), it) })
    }

    override suspend fun setRemoteDescription(sdp: String, isOffer: Boolean) {
        val type = if (isOffer) RTCSdpType.OFFER else RTCSdpType.ANSWER
        // If this fails, the IllegalStateException propagates before the flag is set, so later
        // candidates keep queuing.
        settle { connection!!.setRemoteDescription(RTCSessionDescription(type, sdp), it) }
        val queued = synchronized(pendingCandidates) {
            remoteDescriptionSet = true
            pendingCandidates.toList().also { pendingCandidates.clear() }
        }
        // Applied outside the lock, so the native calls run without holding it.
        queued.forEach { connection!!.addIceCandidate(it) }
    }

    override fun addIceCandidate(candidate: String) {
        // Fewer than three parts throws in the destructuring, and a non-numeric index throws
        // NumberFormatException.
        val (mid, index, sdp) = candidate.split(" ", limit = 3)
        val ice = RTCIceCandidate(mid, index.toInt(), sdp)
        synchronized(pendingCandidates) {
            if (!remoteDescriptionSet) {
                pendingCandidates += ice
                return
            }
        }
        connection!!.addIceCandidate(ice)
    }

    override fun send(bytes: ByteArray) {
        dataChannel!!.send(RTCDataChannelBuffer(ByteBuffer.wrap(bytes), true))
    }

    /**
     * 0 before any channel is attached.
     */
    override fun bufferedAmount(): Long = dataChannel?.bufferedAmount ?: 0L

    override fun close() {
        dataChannel?.close()
        connection?.close()
    }

    private suspend fun setLocal(description: RTCSessionDescription): String {
        settle { connection!!.setLocalDescription(description, it) }
        return description.sdp
    }

    /**
     * suspendCoroutine is not cancellable, so a cancelled caller still waits for the library's
     * answer; onFailure becomes an IllegalStateException.
     */
    private suspend fun create(call: (CreateSessionDescriptionObserver) -> Unit): RTCSessionDescription =
        suspendCoroutine { cont ->
            call(object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) = cont.resume(description)
                override fun onFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
            })
        }

    private suspend fun settle(call: (SetSessionDescriptionObserver) -> Unit): Unit =
        suspendCoroutine { cont ->
            call(object : SetSessionDescriptionObserver {
                override fun onSuccess() = cont.resume(Unit)
                override fun onFailure(error: String) = cont.resumeWithException(IllegalStateException(error))
            })
        }

    companion object {
        // One factory a process; null where the native library cannot load. The headless audio
        // module keeps it from needing a sound server.
        private val factory: PeerConnectionFactory? by lazy {
            // runCatching turns any load error into null, and lazy caches that result, so a failed
            // load is not retried.
            runCatching { PeerConnectionFactory(HeadlessAudioDeviceModule()) }.getOrNull()
        }
    }
}
