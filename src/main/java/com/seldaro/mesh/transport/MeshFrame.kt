package com.seldaro.mesh.transport

/** One mesh frame: its [event] topic and the raw JSON [payloadJson]. */
public data class MeshFrame(val event: String, val payloadJson: String)
