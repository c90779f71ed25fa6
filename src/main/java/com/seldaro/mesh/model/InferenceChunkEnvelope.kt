package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Snake_case JSON envelope for one inference chunk. */
@Serializable
data class InferenceChunkEnvelope(
    @SerialName("job_id") val jobId: String,
    @SerialName("text") val text: String = "",
    @SerialName("token_id") val tokenId: Int? = null,
    @SerialName("done") val done: Boolean = false,
    @SerialName("finish_reason") val finishReason: String? = null,
    @SerialName("error") val error: String? = null,
)
