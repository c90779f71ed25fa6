/*
 * Job states, each serialized as the lowercase string in its SerialName, such as "queued", instead
 * of the constant name.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshJobStatus {
    @SerialName("queued") QUEUED,
    @SerialName("assigned") ASSIGNED,
    @SerialName("streaming") STREAMING,
    @SerialName("done") DONE,
    @SerialName("failed") FAILED,
    @SerialName("timeout") TIMEOUT;
}
