/*
 * Serializable record pairing a job_id with a reason string, which takes its default when omitted.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeshNoNode(
    @SerialName("job_id") val jobId: String,
    @SerialName("reason") val reason: String = "no_node_available"
)
