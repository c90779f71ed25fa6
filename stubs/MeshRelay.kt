// Stand-in for the mesh server, not part of the library: an in-memory relay for the tests and the
// example. It hands out control channels, records registered nodes, routes MESH_SIGNAL between a
// job's consumer and node, and dispatches jobs to nodes.
package com.seldaro.mesh.stubs

import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshHeartbeat
import com.seldaro.mesh.model.MeshJobDispatch
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.consumeAsFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MeshRelay(private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)) {
    /** The registered nodes, by node id. */
    val nodes = MutableStateFlow<Map<String, MeshNode>>(emptyMap())

    /** Every frame that any party has sent, in order. */
    val received = MutableStateFlow<List<MeshFrame>>(emptyList())

    private val nodeParties = ConcurrentHashMap<String, Party>()
    private val signalRoutes = ConcurrentHashMap<String, Pair<Party, Party>>()
    private val jobResults = ConcurrentHashMap<String, Channel<MeshFrame>>()

    /** A new party's control channel. */
    fun channel(): MeshControlChannel = Party()

    /** Sends [frame] to the node registered as [nodeId]. */
    fun sendTo(nodeId: String, frame: MeshFrame) {
        nodeParties.getValue(nodeId).deliver(frame)
    }

    /** Dispatches [request] to [nodeId]; its MESH_JOB_CHUNKs, then MESH_JOB_DONE or MESH_JOB_FAILED. */
    fun dispatch(nodeId: String, request: InferenceRequestEnvelope): Flow<MeshFrame> {
        val results = Channel<MeshFrame>(Channel.UNLIMITED)
        jobResults[request.jobId] = results
        sendTo(nodeId, MeshFrame("MESH_JOB_DISPATCH", meshJson.encodeToString(MeshJobDispatch.serializer(), MeshJobDispatch(request))))
        return results.consumeAsFlow().transformWhile { emit(it); it.event == "MESH_JOB_CHUNK" }
    }

    private fun receive(from: Party, frame: MeshFrame) {
        received.update { it + frame }
        when (frame.event) {
            "MESH_REGISTER_NODE" -> {
                val node = meshJson.decodeFromString(MeshNode.serializer(), frame.payloadJson)
                nodeParties[node.nodeId] = from
                nodes.update { it + (node.nodeId to node) }
            }
            "MESH_DEREGISTER_NODE" -> {
                val nodeId = meshJson.decodeFromString(MeshHeartbeat.serializer(), frame.payloadJson).nodeId
                nodeParties.remove(nodeId)
                nodes.update { it - nodeId }
            }
            "MESH_SIGNAL" -> {
                val sig = meshJson.decodeFromString(MeshSignal.serializer(), frame.payloadJson)
                if (sig.kind == MeshSignalKind.OFFER) {
                    val node = nodeParties[sig.fromNodeId] ?: return
                    signalRoutes[sig.jobId] = from to node
                }
                val (consumer, node) = signalRoutes[sig.jobId] ?: return
                (if (from === consumer) node else consumer).deliver(frame)
            }
            "MESH_JOB_CHUNK", "MESH_JOB_DONE", "MESH_JOB_FAILED" -> {
                val jobId = meshJson.parseToJsonElement(frame.payloadJson).jsonObject.getValue("job_id").jsonPrimitive.content
                jobResults[jobId]?.trySend(frame)
            }
        }
    }

    private inner class Party : MeshControlChannel {
        private val inbox = Channel<MeshFrame>(Channel.UNLIMITED)
        private val outbound = MutableSharedFlow<MeshFrame>()
        override val frames = outbound
        override val sessionEpoch = MutableStateFlow(0L)

        init {
            // A shared flow drops what it emits with no collector, so each frame waits for one.
            scope.launch {
                for (frame in inbox) {
                    outbound.subscriptionCount.first { it > 0 }
                    outbound.emit(frame)
                }
            }
        }

        fun deliver(frame: MeshFrame) {
            inbox.trySend(frame)
        }

        override suspend fun connect() {
            sessionEpoch.update { it + 1 }
        }

        override fun send(event: String, payloadJson: String) = receive(this, MeshFrame(event, payloadJson))

        override fun close() {
            inbox.close()
        }
    }
}
