package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The node the relay assigned to a job. */
@Serializable
data class MeshNodeAssignment(
    @SerialName("job_id") val jobId: String,
    @SerialName("node_id") val nodeId: String,
)
