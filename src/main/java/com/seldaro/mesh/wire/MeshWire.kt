package com.seldaro.mesh.wire

import com.seldaro.mesh.internal.meshJson
import com.seldaro.mesh.transport.MeshFrame
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/** Serialize a [MeshFrame] as a generic `{ "event": ..., "payload": {...} }` envelope. */
internal fun MeshFrame.toWire(): String {
    // A blank payload is sent as JSON null rather than parsed, since parsing an empty string would
    // throw.
    val payloadElement: JsonElement = if (payloadJson.isBlank()) {
        JsonNull
    } else {
        meshJson.parseToJsonElement(payloadJson)
    }
    return meshJson.encodeToString(MeshFrameEnvelope(event, payloadElement))
}

/**
 * Parse a raw text frame (`{ "event": ..., "payload": {...} }`) into an
 * opaque [MeshFrame]. Returns null on anything that isn't a recognizable envelope
 * or has a blank event.
 */
internal fun parseMeshFrame(text: String): MeshFrame? = try {
    // Malformed JSON, a missing event or a non-string event all throw here and fall through to
    // null.
    val envelope = meshJson.decodeFromString<MeshFrameEnvelope>(text)
    // A present but blank event is treated as unrecognizable, the same as a parse failure.
    if (envelope.event.isBlank()) null
    else MeshFrame(event = envelope.event, payloadJson = envelope.payload.toString())
} catch (_: Exception) {
    null
}
