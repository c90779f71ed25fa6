package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Snake_case JSON envelope for one inference job: the model to run and its messages. */
@Serializable
data class InferenceRequestEnvelope(
    @SerialName("job_id") val jobId: String,
    @SerialName("model") val model: String,
    @SerialName("messages") val messages: List<InferenceMessage> = emptyList(),
)
