/*
 * Tier that MeshRoutingPolicy.resolve turns into a scope, contribution flag and fallback.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MeshTier {
    @SerialName("general") GENERAL,
    @SerialName("pro") PRO,
    @SerialName("enterprise") ENTERPRISE,
}
