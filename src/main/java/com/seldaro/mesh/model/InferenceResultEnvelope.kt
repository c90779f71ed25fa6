package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Result envelope for an inference job, carrying its status and usage.
 */
@Serializable
data class InferenceResultEnvelope(
    @SerialName("job_id") val jobId: String,
    @SerialName("status") val status: MeshJobStatus = MeshJobStatus.DONE,
    @SerialName("usage") val usage: MeshUsage = MeshUsage(),
)
