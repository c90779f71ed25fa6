package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Payload of MESH_JOB_DISPATCH: the job a node is asked to run. */
@Serializable
data class MeshJobDispatch(
    @SerialName("request") val request: InferenceRequestEnvelope,
)
