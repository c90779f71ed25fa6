/*
 * Holds the routing rules for mesh requests as a serializable value and derives them from a tier
 * plus a private-mode flag through resolve. The constructor defaults are not what resolve gives
 * for GENERAL, so decoding with missing fields can yield different values.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MeshRoutingPolicy(
    @SerialName("tier") val tier: MeshTier = MeshTier.GENERAL,
    @SerialName("consume_scope") val consumeScope: MeshConsumeScope = MeshConsumeScope.FLEET,
    @SerialName("allow_contribute") val allowContribute: Boolean = false,
    @SerialName("private_mode") val privateMode: Boolean = false,
    @SerialName("allow_cloud_fallback") val allowCloudFallback: Boolean = true,
) {
    companion object {
        /**
         * The when covers every MeshTier without an else branch, so adding a tier fails
         * compilation until a branch is added here.
         */
        fun resolve(tier: MeshTier, privateMode: Boolean): MeshRoutingPolicy = when (tier) {
            // Only ENTERPRISE turns off cloud fallback.
            MeshTier.ENTERPRISE -> MeshRoutingPolicy(
                tier = tier,
                consumeScope = MeshConsumeScope.ORG_ONLY,
                allowContribute = true,
                privateMode = privateMode,
                allowCloudFallback = false,
            )
            // Only PRO disallows contributing.
            MeshTier.PRO -> MeshRoutingPolicy(
                tier = tier,
                consumeScope = MeshConsumeScope.FLEET,
                allowContribute = false,
                privateMode = privateMode,
                allowCloudFallback = true,
            )
            // Only here does privateMode change the scope: resolve(GENERAL, true) gives FLEET,
            // while resolve(GENERAL, false) gives OPEN_POOL.
            MeshTier.GENERAL -> MeshRoutingPolicy(
                tier = tier,
                consumeScope = if (privateMode) MeshConsumeScope.FLEET else MeshConsumeScope.OPEN_POOL,
                allowContribute = true,
                privateMode = privateMode,
                allowCloudFallback = true,
            )
        }
    }
}
