package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A node's liveness beat; only node_id is required, so a deregistration sends just that. */
@Serializable
data class MeshHeartbeat(
    @SerialName("node_id") val nodeId: String,
    @SerialName("current_load") val currentLoad: Int = 0,
    @SerialName("status") val status: MeshNodeStatus = MeshNodeStatus.ONLINE,
    @SerialName("models") val models: List<String> = emptyList(),
)
