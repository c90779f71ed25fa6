/*
 * Scope a routing policy consumes within; serialized by its snake_case name.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshConsumeScope {
    @SerialName("org_only") ORG_ONLY,
    @SerialName("fleet") FLEET,
    @SerialName("open_pool") OPEN_POOL,
}
