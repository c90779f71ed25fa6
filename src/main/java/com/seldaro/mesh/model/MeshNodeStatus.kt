package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Only an ONLINE node takes jobs; a BUSY or OFFLINE one has no free slot whatever its load. */
@Serializable
enum class MeshNodeStatus {
    /**
     * Only the lowercase SerialName travels, so the Kotlin constants can be renamed.
     */
    @SerialName("online") ONLINE,
    @SerialName("busy") BUSY,
    @SerialName("offline") OFFLINE,
}
