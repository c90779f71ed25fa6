/*
 * Serializable failure record for a job, keyed by job_id in JSON; a missing code or message takes
 * its default.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeshJobError(
    @SerialName("job_id") val jobId: String,
    @SerialName("code") val code: String = "job_failed",
    @SerialName("message") val message: String = ""
)
