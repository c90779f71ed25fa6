package com.seldaro.mesh.transport

import com.seldaro.mesh.internal.meshJson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * A bidirectional, topic-based control channel to the mesh server. Frames are read from
 * [frames]; outbound frames go through [send] or, typed, [sendEvent].
 */
interface MeshControlChannel {
    /** Server→client frames. */
    val frames: SharedFlow<MeshFrame>

    /** Session epoch of the channel; a constant `0` unless an implementation overrides it. */
    val sessionEpoch: StateFlow<Long> get() = NoEpoch

    /** Suspends while the channel connects. */
    suspend fun connect()

    /** Sends one frame without waiting for a reply. */
    fun send(event: String, payloadJson: String)

    fun close()

    private companion object {
        // One shared flow backs the default sessionEpoch; nothing here ever updates it, so it
        // stays at 0.
        val NoEpoch: StateFlow<Long> = MutableStateFlow(0L)
    }
}

/** Decode a frame's payload. */
inline fun <reified T> MeshFrame.decode(): T = meshJson.decodeFromString(payloadJson)

/** Encode [payload] and send it on [event]. */
inline fun <reified T> MeshControlChannel.sendEvent(event: String, payload: T) {
    // Uses the same meshJson as decode, so both directions share one set of JSON settings.
    send(event, meshJson.encodeToString(payload))
}
