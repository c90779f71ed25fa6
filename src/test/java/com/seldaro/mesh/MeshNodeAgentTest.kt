/*
 * Runs MeshNodeAgent against the in-memory MeshRelay with EchoEngineBridge and checks the frames
 * the relay receives. These cover registration, heartbeats, re-registration, deregistration,
 * streamed chunks and failure. Each test starts the agent, waits until the relay lists the node
 * and stops the agent at the end. withTimeout turns a missing frame into a failure instead of a
 * hang.
 */
package com.seldaro.mesh

import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceMessage
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshJobError
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.stubs.EchoEngineBridge
import com.seldaro.mesh.stubs.MeshRelay
import com.seldaro.mesh.transport.MeshFrame
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class MeshNodeAgentTest {
    private val relay = MeshRelay()
    private val channel = relay.channel()
    /**
     * A 50 ms interval makes a heartbeat arrive soon after start.
     */
    private val agent = MeshNodeAgent(channel, EchoEngineBridge(), heartbeatIntervalMs = 50)
    private val node = MeshNode("node-1", "user-1", "app-1", deviceId = "device-1", models = listOf(EchoEngineBridge.MODEL))

    private fun request(jobId: String, vararg messages: InferenceMessage) =
        InferenceRequestEnvelope(jobId, EchoEngineBridge.MODEL, messages.toList())

    /**
     * Counts among every frame the relay has received so far.
     */
    private fun count(event: String) = relay.received.value.count { it.event == event }

    @Test
    fun `registers, heartbeats, registers again on a new session and deregisters on stop`() = runBlocking {
        withTimeout(5_000) {
            agent.start(node)
            relay.nodes.first { node.nodeId in it }
            relay.received.first { frames -> frames.any { it.event == "MESH_NODE_HEARTBEAT" } }
            // Connecting the same channel again starts a new session, after which the agent must
            // register a second time.
            channel.connect()
            relay.received.first { count("MESH_REGISTER_NODE") == 2 }
            agent.stop()
            // Stop must deregister, leaving the relay's node map empty.
            assertEquals(emptyMap<String, MeshNode>(), relay.nodes.value)
        }
    }

    @Test
    fun `skips a malformed dispatch and streams the next job's words, then MESH_JOB_DONE`() = runBlocking {
        withTimeout(5_000) {
            agent.start(node)
            relay.nodes.first { node.nodeId in it }
            // A truncated payload; the agent must skip it and still serve the next dispatch.
            relay.sendTo(node.nodeId, MeshFrame("MESH_JOB_DISPATCH", "{\"request\":"))
            val frames = relay.dispatch(node.nodeId, request("job-1", InferenceMessage("user", "hello mesh"))).toList()
            // The last frame is MESH_JOB_DONE; every earlier one carries a chunk.
            val chunks = frames.dropLast(1).map { meshJson.decodeFromString(InferenceChunkEnvelope.serializer(), it.payloadJson) }
            // The prompt "hello mesh" comes back one word per chunk, then an empty done chunk.
            assertEquals(listOf("hello", "mesh", ""), chunks.map { it.text })
            assertEquals(listOf(false, false, true), chunks.map { it.done })
            assertEquals("MESH_JOB_DONE", frames.last().event)
            agent.stop()
        }
    }

    @Test
    fun `an engine failure sends MESH_JOB_FAILED with engine_error`() = runBlocking {
        withTimeout(5_000) {
            agent.start(node)
            relay.nodes.first { node.nodeId in it }
            // Only a system message, which EchoEngineBridge is expected to fail on.
            val frames = relay.dispatch(node.nodeId, request("job-2", InferenceMessage("system", "be brief"))).toList()
            assertEquals(listOf("MESH_JOB_FAILED"), frames.map { it.event })
            assertEquals("engine_error", meshJson.decodeFromString(MeshJobError.serializer(), frames.single().payloadJson).code)
            agent.stop()
        }
    }
}
