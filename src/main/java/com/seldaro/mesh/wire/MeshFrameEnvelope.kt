/*
 * Carries one wire frame: an event name, plus a JSON payload that defaults to JSON null when
 * absent.
 */
package com.seldaro.mesh.wire

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
internal data class MeshFrameEnvelope(
    val event: String,
    val payload: JsonElement = JsonNull,
)
