/*
 * Holds one mesh node as a serializable record, mapping snake_case wire keys to properties. Only
 * the four ids are required; every other field falls back to a default. Two derived checks report
 * spare capacity and model support.
 */
package com.seldaro.mesh.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing on decode take the defaults below.
 */
@Serializable
data class MeshNode(
    @SerialName("node_id")       val nodeId: String,
    @SerialName("user_id")       val userId: String,
    @SerialName("app_id")        val appId: String,
    @SerialName("org_id")        val orgId: String? = null,
    @SerialName("device_id")     val deviceId: String,
    @SerialName("platform")      val platform: MeshPlatform = MeshPlatform.UNKNOWN,
    @SerialName("tier")          val tier: MeshTier = MeshTier.GENERAL,
    @SerialName("contributes")   val contributes: Boolean = false,
    @SerialName("fleet")         val fleet: Boolean = false,
    @SerialName("models")        val models: List<String> = emptyList(),
    @SerialName("max_concurrent") val maxConcurrent: Int = 1,
    @SerialName("current_load")  val currentLoad: Int = 0,
    @SerialName("status")        val status: MeshNodeStatus = MeshNodeStatus.ONLINE,
    @SerialName("last_heartbeat") val lastHeartbeat: Long = 0L,
    @SerialName("capabilities")  val capabilities: MeshCapabilities = MeshCapabilities()
) {
    /**
     * Needs ONLINE status and load strictly under capacity, so with maxConcurrent 1 a load of 0 is
     * free and a load of 1 is not.
     */
    val hasFreeSlot: Boolean get() = status == MeshNodeStatus.ONLINE && currentLoad < maxConcurrent
    /**
     * Exact, case-sensitive list match; an empty models list serves nothing.
     */
    fun serves(model: String): Boolean = models.contains(model)
}
