package com.seldaro.mesh

import com.seldaro.core.handler.SeldaroScope
import com.seldaro.core.log.SeldaroLogger
import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.PeerDataSession
import com.seldaro.mesh.webrtc.MeshPeer
import com.seldaro.mesh.webrtc.MeshPeerConnection
import com.seldaro.mesh.webrtc.MeshPeerConnectionPeer
import com.seldaro.mesh.webrtc.MeshPeerRawChannel
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.launch

/**
 * Mesh signaling — drives WebRTC DataChannel handshakes and runs the
 * provider-side inference loop.
 *
 * ### Roles
 *
 * Every node plays both roles:
 * - **Consumer**: [consume] opens a WebRTC peer, completes the SDP/ICE
 *   handshake over the supplied [MeshControlChannel] as `MESH_SIGNAL`
 *   events, sends the [InferenceRequestEnvelope] once the DataChannel
 *   opens, and surfaces incoming [InferenceChunkEnvelope]s as a Flow.
 * - **Provider**: [serve] answers an incoming offer and streams
 *   [InferenceChunkEnvelope]s from the provider's [LocalEngineBridge]
 *   back over the remote DataChannel.
 *
 * ### Wire format
 *
 * DataChannel frames carry JSON-encoded envelopes. The control channel
 * carries [MeshSignal] JSON frames as `MESH_SIGNAL` events.
 *
 * @param channel the control channel this signaling instance runs over.
 * @param peerFactory builds a fresh [MeshPeer] for an outgoing
 *   connection or an incoming one. Defaults to a [MeshPeerConnectionPeer]
 *   over a new [MeshPeerConnection].
 */
class MeshSignaling(
    private val channel: MeshControlChannel,
    private val iceProvider: MeshIceProvider = MeshIceProvider.stunOnly(),
    private val peerFactory: () -> MeshPeer = {
        MeshPeerConnectionPeer(MeshPeerConnection())
    },
    // Internal so the coroutine bodies launched from this class can use it too.
    internal val scope: CoroutineScope = CoroutineScope(
        SupervisorJob() + Dispatchers.Default
            + SeldaroScope.loggingExceptionHandler("MeshSignaling")
    ),
    private val dataChannelLabel: String = DATA_CHANNEL_LABEL,
    /**
     * Ceiling on the handshake [consume] waits through.
     */
    internal val handshakeTimeoutMs: Long = DEFAULT_HANDSHAKE_TIMEOUT_MS,
) {
    /**
     * Open a peer slot for an outgoing job. Returns a cold [Flow] of
     * inference chunks; terminate it (or let it complete) to release
     * the DataChannel.
     */
    fun consume(
        request: InferenceRequestEnvelope,
        assignment: MeshNodeAssignment,
    ): Flow<InferenceChunkEnvelope> = channelFlow {
        val jobId = request.jobId
        val peer = peerFactory()
        // Fails the flow at once with a node error instead of starting a handshake the peer cannot
        // finish.
        if (!peer.supportsDataChannel) {
            close(MeshNoNodeException("datachannel_unsupported"))
            return@channelFlow
        }
        peer.initialize(iceProvider.iceServers())

        // Relay locally-gathered ICE candidates to the assigned peer.
        peer.onIceCandidate = { cand ->
            this@MeshSignaling.channel.send("MESH_SIGNAL", meshJson.encodeToString(
                MeshSignal.serializer(),
                MeshSignal(jobId = jobId, kind = MeshSignalKind.ICE,
                    fromNodeId = assignment.nodeId, candidate = cand),
            ))
        }
        peer.onStateChange = { state ->
            // Surface a failed peer connection as a flow error.
            if (state == STATE_FAILED) {
                // close() ends the channelFlow with this error, which triggers awaitClose and with
                // it the CLOSE signal and teardown.
                close(MeshJobFailedException("peer_failed", "connection failed"))
            }
        }

        // Create the outgoing DataChannel and wrap it in a session.
        peer.createDataChannel(dataChannelLabel)
        val session = PeerDataSession(MeshPeerRawChannel(peer))

        // Route incoming signals to this job's peer.
        val sigJob: Job = launch(
            block = ConsumerSignalCollector(this@MeshSignaling.channel, jobId, this@MeshSignaling, peer, this),
        )

        // Drain the session's inbound chunks into the flow.
        val inboundJob: Job = launch(
            block = ConsumerChunkForwarder(session, jobId, this),
        )

        // Register the open callback before the handshake starts so the
        // open event can't be missed; the request goes out once it fires.
        val channelOpened = MutableStateFlow(false)
        // The open callback only flips a flag and launches the send; the watchdog reads the flag,
        // so the handshake timeout stops mattering once the DataChannel opens.
        peer.onDataChannelOpen = {
            channelOpened.value = true
            launch(block = ConsumerRequestSender(session, request))
        }

        // Handshake watchdog over [channelOpened].
        launch(block = HandshakeWatchdog(this@MeshSignaling, channelOpened, this))

        // Kick off the WebRTC handshake.
        this@MeshSignaling.channel.connect()
        // The offer is created only after connect() and after every callback above is set, so no
        // candidate, state change or open event arrives with no handler.
        val offer = peer.createOffer()
        this@MeshSignaling.channel.send("MESH_SIGNAL", meshJson.encodeToString(
            MeshSignal.serializer(),
            MeshSignal(jobId = jobId, kind = MeshSignalKind.OFFER,
                fromNodeId = assignment.nodeId, sdp = offer),
        ))

        // Runs on completion, cancellation or error alike; the signal and inbound collectors are
        // cancelled before CLOSE goes out so neither one acts on a peer that is being torn down.
        awaitClose {
            // Best-effort — send CLOSE so the provider tears its end down too.
            sigJob.cancel()
            inboundJob.cancel()
            this@MeshSignaling.channel.send("MESH_SIGNAL", meshJson.encodeToString(
                MeshSignal.serializer(),
                MeshSignal(jobId = jobId, kind = MeshSignalKind.CLOSE,
                    fromNodeId = assignment.nodeId),
            ))
            // The session is closed before the peer, so the wrapper stops using the raw channel
            // before the connection under it goes away.
            session.close()
            peer.close()
        }
    }

    // Applies one inbound control signal to the consumer peer. A signal missing its sdp or
    // candidate is dropped silently, and an inbound OFFER is ignored.
    internal suspend fun handleConsumerSignal(
        sig: MeshSignal, peer: MeshPeer, onClose: () -> Unit,
    ) {
        when (sig.kind) {
            MeshSignalKind.ANSWER -> {
                val sdp = sig.sdp ?: return
                peer.setRemoteDescription(sdp, isOffer = false)
            }
            MeshSignalKind.ICE -> {
                val cand = sig.candidate ?: return
                peer.addIceCandidate(cand)
            }
            // onClose lets the caller end the flow when the provider reports that it has finished.
            MeshSignalKind.CLOSE -> onClose()
            else -> Unit // OFFER is our outgoing; not expected inbound
        }
    }

    // ===== provider side =================================================

    /**
     * Stand up a peer slot for [offer]. The peer generates an ANSWER
     * via its `createAnswer`, sends it back over the control channel,
     * and for the remote DataChannel runs the provider-side inference
     * via [bridge].
     *
     * Fire-and-forget — the handshake runs on [scope] and failures are
     * logged.
     */
    fun serve(offer: MeshSignal, bridge: LocalEngineBridge) {
        // The launch runs on the SupervisorJob scope, so a failed serve neither cancels sibling
        // jobs nor reaches the caller; only logging reports it.
        scope.launch {
            try { serveSuspending(offer, bridge) }
            catch (c: CancellationException) { throw c }
            catch (t: Throwable) {
                SeldaroLogger.e(TAG, "serve(${offer.jobId}) failed: ${t.message}", t)
            }
        }
    }

    private suspend fun serveSuspending(
        offer: MeshSignal, bridge: LocalEngineBridge,
    ) {
        val jobId = offer.jobId
        val peer = peerFactory()
        // Unlike consume, an unsupported peer here just returns with no signal to the consumer,
        // whose own watchdog has to end the job.
        if (!peer.supportsDataChannel) return
        peer.initialize(iceProvider.iceServers())
        // Outgoing signals reuse the offer's fromNodeId, the same node id the consumer stamps on
        // its own signals for this job.
        peer.onIceCandidate = { cand ->
            channel.send("MESH_SIGNAL", meshJson.encodeToString(
                MeshSignal.serializer(),
                MeshSignal(jobId = jobId, kind = MeshSignalKind.ICE,
                    fromNodeId = offer.fromNodeId, candidate = cand),
            ))
        }

        // When the consumer opens the DataChannel it becomes the
        // provider's remote data channel — wire inference to it.
        peer.onRemoteDataChannel = {
            val session = PeerDataSession(MeshPeerRawChannel(peer))
            scope.launch(block = ProviderRequestHandler(session, this@MeshSignaling, bridge))
        }

        // Accept the relayed consumer signals for this job; the collector
        // receives its own job reference.
        val sigCollector = AtomicReference<Job?>()
        // The Job is set from the value launch returns, so if the collector starts on another
        // thread before set() runs, it can briefly see null in sigCollector.
        sigCollector.set(scope.launch {
            channel.frames.collect(ProviderSignalCollector(this, jobId, peer, sigCollector))
        })

        // An offer with no sdp is answered against an empty description rather than rejected here.
        val answer = peer.createAnswer(offer.sdp ?: "")
        channel.send("MESH_SIGNAL", meshJson.encodeToString(
            MeshSignal.serializer(),
            MeshSignal(jobId = jobId, kind = MeshSignalKind.ANSWER,
                fromNodeId = offer.fromNodeId, sdp = answer),
        ))
        // The collector stores its own Job in sigCollector so it can end itself on CLOSE; joining
        // here keeps serveSuspending, and the catch in serve, alive until the signal stream for
        // this job stops.
        sigCollector.get()!!.join()
    }

    /**
     * Run [request] on the local engine and stream its chunks back over
     * [session]. Errors are pushed as a terminal `error` chunk; a CLOSE
     * signal is always sent afterwards.
     */
    internal suspend fun runInference(
        request: InferenceRequestEnvelope,
        bridge: LocalEngineBridge,
        session: PeerDataSession,
    ) {
        try {
            try {
                bridge.infer(request).collect(ChunkSender(session))
            } catch (c: CancellationException) {
                // Cancellation is rethrown so it is neither logged as a failure nor answered with
                // an error chunk.
                throw c
            } catch (t: Throwable) {
                SeldaroLogger.e(TAG, "inference failed for ${request.jobId}: ${t.message}", t)
                // The terminal chunk has done = true and carries the fixed text "error" rather
                // than the exception message, so local failure details stay off the wire.
                val err = InferenceChunkEnvelope(
                    jobId = request.jobId,
                    done = true,
                    error = "error",
                )
                // If the channel is already gone, sending the error chunk can fail too. That
                // failure is logged and swallowed so the finally block still sends CLOSE.
                try {
                    session.send(meshJson.encodeToString(
                        InferenceChunkEnvelope.serializer(), err).encodeToByteArray())
                }
                catch (c: CancellationException) { throw c }
                catch (sendFailure: Throwable) {
                    SeldaroLogger.e(TAG, "failed to send error chunk for " +
                        "${request.jobId}: ${sendFailure.message}")
                }
            }
        } finally {
            // CLOSE is sent whether inference finished, failed or was cancelled, so the consumer
            // side always gets a teardown signal. It carries no fromNodeId.
            channel.send("MESH_SIGNAL", meshJson.encodeToString(
                MeshSignal.serializer(),
                MeshSignal(jobId = request.jobId, kind = MeshSignalKind.CLOSE),
            ))
        }
    }

    companion object {
        /**
         * Both sides open or accept the channel under this label, so a custom dataChannelLabel has
         * to match on both ends.
         */
        const val DATA_CHANNEL_LABEL = "mesh"
        private const val TAG = "MeshSignaling"
        private const val STATE_FAILED = "failed"

        // 30 s handshake ceiling.
        const val DEFAULT_HANDSHAKE_TIMEOUT_MS = 30_000L
    }
}
