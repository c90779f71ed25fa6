package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One WebRTC signaling message of a job, relayed as MESH_SIGNAL; sdp and candidate go with their kinds. */
@Serializable
data class MeshSignal(
    @SerialName("job_id") val jobId: String,
    @SerialName("kind") val kind: MeshSignalKind,
    @SerialName("from_node_id") val fromNodeId: String? = null,
    @SerialName("sdp") val sdp: String? = null,
    @SerialName("candidate") val candidate: String? = null,
)
