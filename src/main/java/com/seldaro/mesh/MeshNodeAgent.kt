package com.seldaro.mesh

import com.seldaro.core.log.SeldaroLogger
import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.model.InferenceChunkEnvelope
import com.seldaro.mesh.model.InferenceResultEnvelope
import com.seldaro.mesh.model.MeshHeartbeat
import com.seldaro.mesh.model.MeshJobDispatch
import com.seldaro.mesh.model.MeshJobError
import com.seldaro.mesh.model.MeshJobStatus
import com.seldaro.mesh.model.MeshNode
import com.seldaro.mesh.model.MeshSignal
import com.seldaro.mesh.model.MeshSignalKind
import com.seldaro.mesh.transport.MeshControlChannel
import com.seldaro.mesh.transport.MeshFrame
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.drop

/**
 * The mesh-member side: the agent that runs on a compute node. It registers
 * this node's capability, heartbeats so the hub knows it's alive, and serves
 * dispatched jobs by running them on the local [LocalEngineBridge] and streaming
 * the tokens back over the same control channel.
 *
 * It is transport-agnostic: [channel] is a [MeshControlChannel].
 *
 * **Survives transient drops.** The heartbeat runs in its own coroutine, apart
 * from the receive loop. An unexpected failure in the receive loop is logged and
 * the loop restarted; it exits only on cancellation. On a new session the agent
 * re-sends its `MESH_REGISTER_NODE`.
 */
class MeshNodeAgent(
  private val channel: MeshControlChannel,
  private val bridge: LocalEngineBridge,
  private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
  private val heartbeatIntervalMs: Long = 15_000L,
  /** Answers `MESH_SIGNAL` offers, serving them from the [bridge]. */
  private val signaling: MeshSignaling = MeshSignaling(channel, scope = scope),
  /** Backoff before the receive loop is restarted after an unexpected failure. */
  private val collectorRestartDelayMs: Long = 1_000L,
) {
  private var node: MeshNode? = null

  fun start(node: MeshNode) {
    this.node = node
    scope.launch { run(node) }
  }

  private suspend fun run(node: MeshNode) {
    channel.connect()
    // Registered once here; reRegisterLoop repeats this for every later session.
    channel.send("MESH_REGISTER_NODE", meshJson.encodeToString(MeshNode.serializer(), node))

    scope.launch { heartbeatLoop() }

    scope.launch { reRegisterLoop() }

    // Receive loop: serve dispatches + answer signaling offers. Restarted on any
    // unexpected failure.
    while (currentCoroutineContext().isActive) {
      try {
        channel.frames.collect { frame -> handleFrame(frame) }
      } catch (c: CancellationException) {
        // Rethrown so cancelling the scope ends the loop; catching it below would turn a shutdown
        // into an endless restart.
        throw c
      } catch (t: Throwable) {
        SeldaroLogger.e(TAG, "serve loop failed \u2014 restarting collector: ${t.message}", t)
        // The delay keeps a channel that fails at once from spinning the loop; the flow is
        // collected afresh on the next pass.
        delay(collectorRestartDelayMs)
      }
    }
  }

  private fun handleFrame(frame: MeshFrame) {
    try {
      when (frame.event) {
        "MESH_JOB_DISPATCH" -> {
          val dispatch = meshJson.decodeFromString(MeshJobDispatch.serializer(), frame.payloadJson)
          // Each job runs in its own coroutine so a long inference never blocks frames behind it,
          // including signaling offers.
          scope.launch { serve(dispatch) }
        }
        "MESH_SIGNAL" -> {
          // Only OFFERs are answered; they are served from the local bridge.
          val sig = meshJson.decodeFromString(MeshSignal.serializer(), frame.payloadJson)
          if (sig.kind == MeshSignalKind.OFFER) signaling.serve(sig, bridge)
        }
      }
    } catch (c: CancellationException) {
      // Rethrown so cancellation still stops the collector instead of being logged as a bad frame.
      throw c
    } catch (t: Throwable) {
      // One malformed frame must not tear down the collector.
      SeldaroLogger.e(TAG, "skipping malformed ${frame.event} frame: ${t.message}", t)
    }
  }

  // On every NEW session (a reconnect), re-announce this node.
  // Dropping the first emission skips the initial (non-re) connect.
  private suspend fun reRegisterLoop() {
    // Drops only the epoch value seen when collection starts, so a node registered in run() is not
    // announced twice at startup.
    channel.sessionEpoch.drop(1).collect {
      val current = node ?: return@collect
      SeldaroLogger.i(TAG, "new control-channel session \u2014 re-registering node ${current.nodeId}")
      channel.send("MESH_REGISTER_NODE", meshJson.encodeToString(MeshNode.serializer(), current))
    }
  }

  private suspend fun serve(dispatch: MeshJobDispatch) {
    val jobId = dispatch.request.jobId
    try {
      bridge.infer(dispatch.request).collect { chunk ->
        channel.send("MESH_JOB_CHUNK", meshJson.encodeToString(InferenceChunkEnvelope.serializer(), chunk))
      }
      // Sent only after every chunk has been sent; an engine error midway sends MESH_JOB_FAILED
      // instead, never both.
      channel.send(
        "MESH_JOB_DONE",
        meshJson.encodeToString(InferenceResultEnvelope.serializer(),
          InferenceResultEnvelope(jobId, MeshJobStatus.DONE)),
      )
    } catch (c: CancellationException) {
      // Cancellation is not a job failure: no MESH_JOB_FAILED is sent when the scope is cancelled
      // mid-stream.
      throw c
    } catch (t: Throwable) {
      channel.send(
        "MESH_JOB_FAILED",
        meshJson.encodeToString(MeshJobError.serializer(), MeshJobError(jobId, "engine_error", t.message ?: "inference failed")),
      )
    }
  }

  // Heartbeat: runs independently of the receive loop.
  private suspend fun heartbeatLoop() {
    // Checks the agent's scope, so the loop ends once stop() cancels it; the delay also throws on
    // cancellation.
    while (scope.isActive) {
      delay(heartbeatIntervalMs)
      // Reads the field each tick, so a null node skips this beat and the loop waits again rather
      // than stopping.
      val current = node ?: continue
      channel.send("MESH_NODE_HEARTBEAT", meshJson.encodeToString(
        MeshHeartbeat.serializer(),
        MeshHeartbeat(current.nodeId, 0, current.status, current.models),
      ))
    }
  }

  fun stop() {
    node?.let {
      // Sent before the scope is cancelled so the deregistration is issued while the agent is
      // still running.
      channel.send("MESH_DEREGISTER_NODE", meshJson.encodeToString(MeshHeartbeat.serializer(), MeshHeartbeat(it.nodeId)))
    }
    scope.cancel()
  }

  companion object {
    private const val TAG = "MeshNodeAgent"
  }
}
