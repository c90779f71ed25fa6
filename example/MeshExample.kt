// Example app, not part of the library: does an embedding app's part with the stand-ins in stubs/.
// It serves the engine stand-in on a node, runs the prompt from the command line through the relay
// and then peer to peer, and stops the node.
package com.seldaro.mesh.example

import com.seldaro.mesh.MeshNodeAgent
import com.seldaro.mesh.MeshSignaling
import com.seldaro.mesh.model.InferenceMessage
import com.seldaro.mesh.model.InferenceRequestEnvelope
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshNodeAssignment
import com.seldaro.mesh.stubs.EchoEngineBridge
import com.seldaro.mesh.stubs.MeshRelay
import kotlin.system.exitProcess
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) {
    val prompt = args.joinToString(" ")
    val relay = MeshRelay()
    val agent = MeshNodeAgent(relay.channel(), EchoEngineBridge())
    val node = MeshNode("example-node", "example-user", "example-app", deviceId = "example-device",
        models = listOf(EchoEngineBridge.MODEL))
    fun request(jobId: String) =
        InferenceRequestEnvelope(jobId, EchoEngineBridge.MODEL, listOf(InferenceMessage("user", prompt)))

    runBlocking {
        agent.start(node)
        // Suspends until the relay's node list includes this node, so the dispatch below is not
        // sent before the agent's registration shows up.
        relay.nodes.first { node.nodeId in it }

        println("Through the relay:")
        relay.dispatch(node.nodeId, request("relay-job")).collect { println("  ${it.event} ${it.payloadJson}") }

        println("Peer to peer:")
        // A peer-to-peer failure, such as MeshNoNodeException when the native library cannot load,
        // is printed instead of ending main, so the agent is still stopped.
        try {
            MeshSignaling(relay.channel())
                .consume(request("p2p-job"), MeshNodeAssignment("p2p-job", node.nodeId))
                .collect { println("  chunk \"${it.text}\" done=${it.done}") }
        } catch (e: Exception) {
            println("  $e")
        }

        agent.stop()
        // Prints whether stop() took the node off the relay's list.
        println("Relay still lists ${node.nodeId}: ${node.nodeId in relay.nodes.value}")
    }
    // A webrtc-java native thread would keep the JVM alive after main returns.
    exitProcess(0)
}
