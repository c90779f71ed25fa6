package com.seldaro.mesh

import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import com.seldaro.mesh.transport.PeerDataSession
import com.seldaro.mesh.webrtc.MeshPeer
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// The coroutine bodies that MeshSignaling launches or collects with.

/**
 * The provider's CLOSE goes over the control channel and can overtake its last chunks on the data
 * channel, so a CLOSE ends the consumer's flow only after this grace; the done chunk ends it first.
 */
private const val CLOSE_GRACE_MS = 500L

/** Consumer: hands each MESH_SIGNAL of [jobId] on the control channel to the consumer's peer. */
internal class ConsumerSignalCollector(
    private val channel: MeshControlChannel,
    private val jobId: String,
    private val signaling: MeshSignaling,
    private val peer: MeshPeer,
    private val producer: ProducerScope<InferenceChunkEnvelope>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        channel.frames.collect { frame ->
            if (frame.event != "MESH_SIGNAL") return@collect
            // Every MESH_SIGNAL frame is decoded, including other jobs' frames; a payload that
            // cannot be decoded throws out of the collector and fails the consumer's flow.
            val sig = meshJson.decodeFromString(MeshSignal.serializer(), frame.payloadJson)
            if (sig.jobId != jobId) return@collect
            // Launched in this collector's scope, so it is cancelled with it when the done chunk
            // ends the flow first.
            signaling.handleConsumerSignal(sig, peer) {
                // With CLOSE_GRACE_MS at 500, chunks that arrive within half a second after CLOSE
                // still reach the flow.
                scope.launch { delay(CLOSE_GRACE_MS); producer.close() }
            }
        }
    }
}

/** Consumer: turns the session's messages into the flow's chunks, ending it on done or error. */
internal class ConsumerChunkForwarder(
    private val session: PeerDataSession,
    private val jobId: String,
    private val producer: ProducerScope<InferenceChunkEnvelope>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        session.inbound.collect { bytes ->
            val chunk = meshJson.decodeFromString(InferenceChunkEnvelope.serializer(), bytes.decodeToString())
            if (chunk.error != null) {
                // The error chunk itself is not emitted; its error string becomes the exception's
                // code.
                producer.close(MeshJobFailedException(chunk.error, "job $jobId failed on its node"))
                return@collect
            }
            // send suspends once the flow's buffer is full, so a slow collector slows the reading
            // of inbound messages.
            producer.send(chunk)
            // The done chunk is emitted before the flow closes, so its final text still reaches
            // the collector.
            if (chunk.done) producer.close()
        }
    }
}

/** Consumer: sends the request once the data channel is open. */
internal class ConsumerRequestSender(
    private val session: PeerDataSession,
    private val request: InferenceRequestEnvelope,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The whole request goes in one message, because the provider reads only the first inbound
        // message as the request.
        session.send(meshJson.encodeToString(InferenceRequestEnvelope.serializer(), request).encodeToByteArray())
    }
}

/** Consumer: the handshake watchdog; fails the flow unless the data channel opens in time. */
internal class HandshakeWatchdog(
    private val signaling: MeshSignaling,
    private val channelOpened: StateFlow<Boolean>,
    private val producer: ProducerScope<InferenceChunkEnvelope>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // channelOpened is a StateFlow, so an open that happened before this check is still seen.
        // If the ceiling passes first, the result is null and the flow closes.
        withTimeoutOrNull(signaling.handshakeTimeoutMs) { channelOpened.first { it } }
            ?: producer.close(MeshJobFailedException(
                "handshake_timeout", "data channel not open after ${signaling.handshakeTimeoutMs} ms"))
    }
}

/** Provider: reads the request from the remote data channel and serves it. */
internal class ProviderRequestHandler(
    private val session: PeerDataSession,
    private val signaling: MeshSignaling,
    private val bridge: LocalEngineBridge,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Only the first inbound message is taken as the request; this handler ignores later ones.
        val request = meshJson.decodeFromString(
            InferenceRequestEnvelope.serializer(), session.inbound.first().decodeToString())
        signaling.runInference(request, bridge, session)
    }
}

/** Provider: applies this job's ICE to the peer; its CLOSE closes the peer and ends this collector. */
internal class ProviderSignalCollector(
    private val scope: CoroutineScope,
    private val jobId: String,
    private val peer: MeshPeer,
    private val sigCollector: AtomicReference<Job?>,
) : FlowCollector<MeshFrame> {
    override suspend fun emit(value: MeshFrame) {
        if (value.event != "MESH_SIGNAL") return
        val sig = meshJson.decodeFromString(MeshSignal.serializer(), value.payloadJson)
        if (sig.jobId != jobId) return
        when (sig.kind) {
            // The peer holds a candidate that comes before the remote description is set. OFFER
            // and ANSWER are not applied here.
            MeshSignalKind.ICE -> sig.candidate?.let(peer::addIceCandidate)
            // While sigCollector is still null, the fallback cancels the scope's job, which is the
            // same launched collector job.
            MeshSignalKind.CLOSE -> {
                peer.close()
                (sigCollector.get() ?: scope.coroutineContext.job).cancel()
            }
            else -> Unit
        }
    }
}

/** Provider: sends each chunk over the data channel. */
internal class ChunkSender(
    private val session: PeerDataSession,
) : FlowCollector<InferenceChunkEnvelope> {
    override suspend fun emit(value: InferenceChunkEnvelope) {
        // One chunk per data channel message, as UTF-8 JSON with defaults written out.
        session.send(meshJson.encodeToString(InferenceChunkEnvelope.serializer(), value).encodeToByteArray())
    }
}
