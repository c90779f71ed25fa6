/*
 * Runs MeshSignaling.consume against a MeshNodeAgent through the MeshRelay, over real WebRTC data
 * channels. It checks that chunks arrive in order, that an engine failure surfaces as
 * MeshJobFailedException, and that the handshake times out when no node answers.
 */
package com.seldaro.mesh

import com.seldaro.mesh.model.InferenceMessage
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.stubs.EchoEngineBridge
import com.seldaro.mesh.stubs.MeshRelay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** Peer to peer over real WebRTC data channels, inside the test JVM's own network namespace. */
class MeshSignalingTest {
    private val relay = MeshRelay()
    private val agent = MeshNodeAgent(relay.channel(), EchoEngineBridge())
    private val node = MeshNode("node-1", "user-1", "app-1", deviceId = "device-1", models = listOf(EchoEngineBridge.MODEL))

    private fun request(jobId: String, prompt: String) =
        InferenceRequestEnvelope(jobId, EchoEngineBridge.MODEL, listOf(InferenceMessage("user", prompt)))

    /**
     * Blocks until the relay lists the node, so the assignment names a registered node.
     */
    private fun startAgent() = runBlocking {
        agent.start(node)
        withTimeout(5_000) { relay.nodes.first { node.nodeId in it } }
    }

    @AfterEach
    fun stopAgent() = agent.stop()

    @Test
    fun `consume streams every chunk of the node's engine in order, ending with done`() = runBlocking {
        startAgent()
        // The generous timeout leaves room for the real ICE and SDP handshake.
        val chunks = withTimeout(20_000) {
            MeshSignaling(relay.channel()).consume(request("p2p-1", "one two three"), MeshNodeAssignment("p2p-1", node.nodeId)).toList()
        }
        assertEquals(listOf("one", "two", "three", ""), chunks.map { it.text })
        assertEquals(true, chunks.last().done)
    }

    @Test
    fun `an engine failure on the node ends the flow with MeshJobFailedException`() = runBlocking {
        startAgent()
        assertThrows<MeshJobFailedException> {
            withTimeout(20_000) {
                // An empty prompt makes the node's engine fail; its error chunk closes the flow
                // with MeshJobFailedException.
                MeshSignaling(relay.channel()).consume(request("p2p-2", ""), MeshNodeAssignment("p2p-2", node.nodeId)).toList()
            }
        }
        // Makes runBlocking, and so the test method, return Unit instead of the caught exception,
        // as JUnit test methods must return void.
        Unit
    }

    @Test
    fun `an assignment that no node answers ends with the handshake timeout`() = runBlocking {
        val failure = assertThrows<MeshJobFailedException> {
            withTimeout(10_000) {
                // This test starts no agent and no node is called nobody, so the 500 ms watchdog
                // fires well inside the outer timeout.
                MeshSignaling(relay.channel(), handshakeTimeoutMs = 500)
                    .consume(request("p2p-3", "hello"), MeshNodeAssignment("p2p-3", "nobody")).toList()
            }
        }
        assertEquals("handshake_timeout", failure.code)
    }
}
